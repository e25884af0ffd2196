package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A station of the LiuXia hydrology service.
 */
@Data
public class LiuXiaHydrologyStationDTO {
    private String iccid;
    private String name;
    private String longitude;
    private String latitude;
}
