/*
 * Holds an inspection target's id and name, as listed in ResultInspectionTargetDTO.
 */
package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * An inspection target.
 */
@Data
public class PullInspectionTargetDTO {
    private String id;
    private String name;
}
