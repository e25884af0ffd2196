/*
 * Carries one flux reading of a point: the point code and time as text, and each measured value as
 * a Double that may be null.
 */
package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A flux reading.
 */
@Data
public class FluxDataDTO {
    private String pointCode;
    private String receivedTime;
    private Double waterLevel;
    private Double flowSpeed;
    private Double realTimeFlux;
    private Double temperature;
    private Double reportTimeFlux;
}
