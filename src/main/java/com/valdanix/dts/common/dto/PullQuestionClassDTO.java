/*
 * Holds a problem subcategory's id, name and type, as listed in ResultQuestionClassDTO.
 */
package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A problem subcategory.
 */
@Data
public class PullQuestionClassDTO {
    private String id;
    private String name;
    private String type;
}
