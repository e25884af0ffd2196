package com.valdanix.dts.common.dto;

import java.util.List;

import lombok.Data;

/**
 * The problem subcategory reply.
 */
@Data
public class ResultQuestionClassDTO {
    private List<PullQuestionClassDTO> list;
}
