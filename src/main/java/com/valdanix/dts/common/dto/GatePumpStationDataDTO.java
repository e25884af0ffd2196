package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A tag row of a pump-station snapshot.
 */
@Data
public class GatePumpStationDataDTO {
    private String pumpStationCode;
    private String tagName;
    private String tagValue;
    private String quality;
    private String time;
}
