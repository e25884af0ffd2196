/*
 * Holds a discharge outlet's id and name, with its longitude and latitude kept as text.
 */
package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A discharge outlet.
 */
@Data
public class PullDischargePortTargetDTO {
    private String id;
    private String name;
    private String longitude;
    private String latitude;
}
