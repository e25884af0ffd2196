/*
 * Holds an inspection item's id and name, as listed in ResultInspectionDTO.
 */
package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * An inspection item.
 */
@Data
public class PullInspectionItemDTO {
    private String id;
    private String name;
}
