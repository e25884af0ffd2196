package com.valdanix.dts.common.dto;

import java.util.List;

import lombok.Data;

/**
 * One snapshot of a pump station: the station, its pumps and its sluice gates.
 */
@Data
public class GatePumpRealDataDTO {
    private StationDataDTO stationDataDTO;
    private List<PumpDataDTO> pumpDataDTOList;
    private List<StaSluiceGateDataDTO> staSluiceGateDataDTOList;
}
