/*
 * Holds a site's water-quality reading for the data center and can be assembled with the builder.
 * The JSONField names fix the capitalized keys it is written with, while siteId, siteCode, orp,
 * tmd and lanlvzao keep their field names as keys.
 */
package com.valdanix.dts.common.dto;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A water-quality reading of a site, in the form the data center takes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WaterQualityDataDTO {
    private String siteId;
    private String siteCode;
    @JSONField(name = "SiteName")
    private String SiteName;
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
     * These three fields have no JSONField, so their keys follow the lowercase field names, unlike
     * the readings above.
     */
    private String orp;
    private String tmd;
    private String lanlvzao;
    @JSONField(name = "TimeStamp")
    private String TimeStamp;
}
