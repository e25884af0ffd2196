package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A bridge or tunnel.
 */
@Data
public class BridgeTunnelFacilityDTO {
    private String id;
    private String name;
    private String facilityUuid;
}
