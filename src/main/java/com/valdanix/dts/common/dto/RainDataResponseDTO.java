package com.valdanix.dts.common.dto;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A rainfall reading: station code and name, time and rainfall DRP.
 */
@Data
public class RainDataResponseDTO {
    @JSONField(name = "STCD")
    private String STCD;
    @JSONField(name = "STNM")
    private String STNM;
    @JSONField(name = "TM")
    private String TM;
    @JSONField(name = "DRP")
    private Float DRP;
}
