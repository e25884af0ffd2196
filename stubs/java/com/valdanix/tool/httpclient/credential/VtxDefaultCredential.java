/*
 * Stand-in for the signed HTTP client library that is not to be had here (see README).
 */
package com.valdanix.tool.httpclient.credential;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class VtxDefaultCredential implements VtxCredential {
    private final String accessKeyId;
    private final String accessKeySecret;
}
