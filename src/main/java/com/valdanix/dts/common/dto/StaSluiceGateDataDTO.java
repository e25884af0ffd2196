package com.valdanix.dts.common.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A sluice gate's values in a snapshot; the tag setters are named by NewBzqStationTagEnum.
 */
@Data
public class StaSluiceGateDataDTO {
    private String stationCode;
    private String sluiceGateCode;
    private LocalDateTime collectTime;
    private String openingDegree;
    private String openStatus;
    private String innerWaterLevel;
    private String outerWaterLevel;
}
