package com.valdanix.protocol.util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * GETs to the city patrol service, which takes its login token in the token header.
 */
@Slf4j
public class HttpUtils {

    public static String sendGet(String url, String token) {
        return send(HttpRequest.get(url).header("token", token));
    }

    /**
     * The params go into the query string.
     */
    public static String sendGet(String url, String token, Map<String, Object> params) {
        return send(HttpRequest.get(url).header("token", token).form(params));
    }

    /**
     * The body of the reply, or null when the request fails.
     */
    private static String send(HttpRequest request) {
        try (HttpResponse response = request.execute()) {
            if (response.isOk()) {
                return response.body();
            }
            log.error("请求失败：" + request.getUrl() + "，状态码：" + response.getStatus());
        } catch (Exception e) {
            log.error("请求失败：" + request.getUrl(), e);
        }
        return null;
    }
}
