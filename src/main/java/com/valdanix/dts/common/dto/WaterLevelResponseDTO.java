package com.valdanix.dts.common.dto;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A water level reading: station code and name, time, level Z and position X, Y.
 */
@Data
public class WaterLevelResponseDTO {
    @JSONField(name = "STCD")
    private String STCD;
    @JSONField(name = "STNM")
    private String STNM;
    @JSONField(name = "TM")
    private String TM;
    @JSONField(name = "Z")
    private Float Z;
    @JSONField(name = "X")
    private Float X;
    @JSONField(name = "Y")
    private Float Y;
}
