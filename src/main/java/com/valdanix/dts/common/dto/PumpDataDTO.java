package com.valdanix.dts.common.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A pump's values in a snapshot; the tag setters are named by NewBzqStationTagEnum.
 */
@Data
public class PumpDataDTO {
    private String stationCode;
    private String pumpId;
    private LocalDateTime time;
    private String runStatus;
    private String faultStatus;
    private String current;
    private String remoteStatus;
}
