package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A piece of equipment of a bridge or tunnel.
 */
@Data
public class BridgeTunnelEquipmentDTO {
    private String equipmentUuid;
    private String name;
}
