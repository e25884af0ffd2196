/*
 * Stand-in for the history API's reply type, part of the signed HTTP client library that is not
 * to be had here (see README): ret holds the data, err the error of a failed call.
 */
package com.valdanix.dto;

import lombok.Data;

@Data
public class Result<T> {
    private T ret;
    private String err;

    /**
     * A reply that carries no error.
     */
    public static boolean isSuccess(Result<?> result) {
        return result != null && result.getErr() == null;
    }
}
