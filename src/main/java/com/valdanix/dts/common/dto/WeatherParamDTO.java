/*
 * Carries a pushed weather payload: its device code, its time as text and its readings.
 */
package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A pushed weather payload.
 */
@Data
public class WeatherParamDTO {
    private String deviceCode;
    private String time;
    private WeatherFieldData fieldData;
}
