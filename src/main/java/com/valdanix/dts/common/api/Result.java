package com.valdanix.dts.common.api;

import lombok.Data;

/**
 * A reply of the DTS server: its code, message and data.
 */
@Data
public class Result<T> {
    private int code;
    private String msg;
    private T data;
}
