package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A reading of bridge or tunnel equipment.
 */
@Data
public class BridgeTunnelRealtimeData {
    private String code;
    private String value;
    private String time;
}
