package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * An organization of one department type.
 */
@Data
public class PullOrgValueDTO {
    private String value;
    private String name;
}
