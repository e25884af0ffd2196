package com.valdanix.dts.common.dto;

import java.util.List;

import lombok.Data;

/**
 * The maintenance report item reply.
 */
@Data
public class ResultCuringReportTargetDTO {
    private List<CuringReportTargetDTO> data;
}
