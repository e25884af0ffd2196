/*
 * Holds a vehicle's id and name, its longitude and latitude as Doubles, and gpsTime as text.
 */
package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A vehicle's real-time position.
 */
@Data
public class GpsRealDataDTO {
    private String vehicleId;
    private String vehicleName;
    private Double longitude;
    private Double latitude;
    private String gpsTime;
}
