package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A river case type (violation type) of the city patrol service.
 */
@Data
public class CrimialTypeDTO {
    private String id;
    private String name;
    private String type;
}
