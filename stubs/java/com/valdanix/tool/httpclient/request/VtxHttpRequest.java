/*
 * Stand-in for the signed HTTP client library that is not to be had here (see README): a request's
 * method, address and query params.
 */
package com.valdanix.tool.httpclient.request;

import com.valdanix.tool.httpclient.HttpMethodName;

import java.net.URI;

import lombok.Getter;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Getter
public class VtxHttpRequest {
    private HttpMethodName httpMethod;
    private URI uri;
    private final MultiValueMap<String, String> params = new LinkedMultiValueMap<>();

    public VtxHttpRequest withHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public VtxHttpRequest withUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public VtxHttpRequest withParam(String name, String value) {
        params.add(name, value);
        return this;
    }

    /**
     * Each value is sent as the param again.
     */
    public VtxHttpRequest withParams(String name, String[] values) {
        for (String value : values) {
            params.add(name, value);
        }
        return this;
    }
}
