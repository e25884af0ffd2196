/*
 * Stand-in for the signed HTTP client library that is not to be had here (see README).
 */
package com.valdanix.tool.httpclient.credential;

public interface VtxCredential {

    String getAccessKeyId();

    String getAccessKeySecret();
}
