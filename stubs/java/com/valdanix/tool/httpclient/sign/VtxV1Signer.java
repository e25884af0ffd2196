/*
 * Stand-in for the signed HTTP client library that is not to be had here (see README): signs a
 * request with an HMAC-SHA256 of its method, path, sorted params and time, keyed by the secret.
 */
package com.valdanix.tool.httpclient.sign;

import cn.hutool.crypto.SecureUtil;

import com.valdanix.tool.httpclient.credential.VtxCredential;
import com.valdanix.tool.httpclient.request.VtxHttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class VtxV1Signer {

    /**
     * The headers that sign the request.
     */
    public Map<String, String> sign(VtxHttpRequest request, VtxCredential credential) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String params = new TreeMap<>(request.getParams()).entrySet().stream()
                .flatMap(e -> e.getValue().stream().map(v -> e.getKey() + "=" + v))
                .collect(Collectors.joining("&"));
        String content = request.getHttpMethod() + "\n" + request.getUri().getPath() + "\n" + params + "\n" + timestamp;
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Access-Key-Id", credential.getAccessKeyId());
        headers.put("X-Timestamp", timestamp);
        headers.put("X-Signature", SecureUtil.hmacSha256(credential.getAccessKeySecret().getBytes(StandardCharsets.UTF_8)).digestHex(content));
        return headers;
    }
}
