package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * An area of the city patrol service.
 */
@Data
public class PullAreaDTO {
    private String id;
    private String name;
}
