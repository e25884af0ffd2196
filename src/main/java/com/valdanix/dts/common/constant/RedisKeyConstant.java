package com.valdanix.dts.common.constant;

/**
 * Redis keys.
 */
public class RedisKeyConstant {

    /**
     * Prefix of the flux real-time data keys; with "TIME" it holds the time the last flux pull reached.
     */
    public static final String FLUX_REAL_DATA = "dts:flux:real:";
}
