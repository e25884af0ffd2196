package com.valdanix.dts.common.dto;

import java.util.List;

import lombok.Data;

/**
 * The problem dictionary reply.
 */
@Data
public class ResultProblemDTO {
    private List<ProblemSourceDTO> list;
}
