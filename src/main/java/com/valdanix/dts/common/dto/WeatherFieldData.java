package com.valdanix.dts.common.dto;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * The readings of a weather payload; WINDIR holds a WindDirectionEnum code.
 */
@Data
public class WeatherFieldData {
    @JSONField(name = "TEMP")
    private String TEMP;
    @JSONField(name = "HUMI")
    private String HUMI;
    @JSONField(name = "RAIN")
    private String RAIN;
    @JSONField(name = "WINDSPEED")
    private String WINDSPEED;
    @JSONField(name = "WINDIR")
    private String WINDIR;
}
