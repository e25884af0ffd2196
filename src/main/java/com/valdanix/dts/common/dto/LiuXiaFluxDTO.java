package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A LiuXia flow: instant is the flow per hour.
 */
@Data
public class LiuXiaFluxDTO {
    private String iccid;
    private Double instant;
    private String time;
}
