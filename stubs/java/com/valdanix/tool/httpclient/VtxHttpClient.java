/*
 * Stand-in for the signed HTTP client library that is not to be had here (see README): sends a
 * signed request and reads the JSON reply into the captured type.
 */
package com.valdanix.tool.httpclient;

import com.valdanix.tool.httpclient.credential.VtxCredential;
import com.valdanix.tool.httpclient.request.VtxHttpRequest;
import com.valdanix.tool.httpclient.sign.VtxV1Signer;

import java.net.URI;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClient;
import org.springframework.web.util.UriComponentsBuilder;

@AllArgsConstructor
public class VtxHttpClient {
    private final VtxCredential credential;
    private final VtxV1Signer signer;
    private final Protocol protocol;

    public <T> T execute(VtxHttpRequest request, ParameterizedTypeReference<T> typeRef) {
        URI uri = UriComponentsBuilder.fromUri(request.getUri()).scheme(protocol.name().toLowerCase())
                .queryParams(request.getParams()).encode().build().toUri();
        return RestClient.create().method(HttpMethod.valueOf(request.getHttpMethod().name())).uri(uri)
                .headers(headers -> signer.sign(request, credential).forEach(headers::set))
                .retrieve()
                .body(org.springframework.core.ParameterizedTypeReference.forType(typeRef.getType()));
    }
}
