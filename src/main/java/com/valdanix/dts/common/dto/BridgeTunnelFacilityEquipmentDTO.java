package com.valdanix.dts.common.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A bridge or tunnel with its equipment and their readings by equipment uuid.
 */
@Data
public class BridgeTunnelFacilityEquipmentDTO {
    private BridgeTunnelFacilityDTO facility;
    private List<BridgeTunnelEquipmentDTO> equipments;
    private Map<String, List<BridgeTunnelRealtimeData>> dataMap;
}
