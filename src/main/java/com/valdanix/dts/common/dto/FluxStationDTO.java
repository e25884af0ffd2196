/*
 * Holds a flux station's code and name and its xx and yy values.
 */
package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A flux monitoring station.
 */
@Data
public class FluxStationDTO {
    private String code;
    private String name;
    private Double xx;
    private Double yy;
}
