package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A LiuXia water level: data is the level.
 */
@Data
public class LiuXiaWaterLevelDTO {
    private String iccid;
    private Double data;
    private String time;
}
