package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A value of the history API: its time in millis and its text.
 */
@Data
public class VtxDataResDTO {
    private Long time;
    private String value;
}
