/*
 * Maps a water-quality site's SiteID and SiteName keys, which JSONField fixes whatever the case of
 * the fields.
 */
package com.valdanix.dts.common.dto;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * A water-quality site.
 */
@Data
public class WaterQualitySiteDTO {
    @JSONField(name = "SiteID")
    private String SiteID;
    @JSONField(name = "SiteName")
    private String SiteName;
}
