package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * An entry of a problem dictionary type.
 */
@Data
public class ProblemSourceDTO {
    private String code;
    private String name;
    private String type;
}
