/*
 * Reads one record of the new water-quality service. JSONField maps its capitalized keys, and id
 * and name take keys of the same name.
 */
package com.valdanix.dts.common.dto;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A reading of the new water-quality service.
 */
@Data
public class WaterQualityDataNewDTO {
    private Integer id;
    private String name;
    @JSONField(name = "PH")
    private String PH;
    @JSONField(name = "ZD")
    private String ZD;
    @JSONField(name = "Temp")
    private String Temp;
    @JSONField(name = "DDL")
    private String DDL;
    @JSONField(name = "RJY")
    private String RJY;
    @JSONField(name = "COD")
    private String COD;
    @JSONField(name = "ND")
    private String ND;
    @JSONField(name = "ZL")
    private String ZL;
    /**
     * Here ORP is read from the key ORP, whereas WaterQualityDataDTO has a lowercase orp field
     * with no JSONField.
     */
    @JSONField(name = "ORP")
    private String ORP;
    @JSONField(name = "TimeStamp")
    private String TimeStamp;
}
