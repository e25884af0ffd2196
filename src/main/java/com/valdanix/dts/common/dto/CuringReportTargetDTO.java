package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A maintenance report item.
 */
@Data
public class CuringReportTargetDTO {
    private String id;
    private String name;
}
