package com.valdanix.dts.common.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A pump station's snapshot; originData holds the raw tag values as JSON.
 */
@Data
public class StationDataDTO {
    private String code;
    private LocalDateTime time;
    private String originData;
}
