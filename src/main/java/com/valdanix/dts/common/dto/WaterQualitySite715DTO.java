package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A 715 water-quality buoy: number, name, address and position.
 */
@Data
public class WaterQualitySite715DTO {
    private String num;
    private String name;
    private String address;
    private String jingdu;
    private String weidu;
}
