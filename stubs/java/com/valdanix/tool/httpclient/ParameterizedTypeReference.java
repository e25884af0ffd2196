/*
 * Stand-in for the signed HTTP client library that is not to be had here (see README): captures
 * the type a reply is read into, through an anonymous subclass.
 */
package com.valdanix.tool.httpclient;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ParameterizedTypeReference<T> {

    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
