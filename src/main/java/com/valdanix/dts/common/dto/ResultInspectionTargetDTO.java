package com.valdanix.dts.common.dto;

import java.util.List;

import lombok.Data;

/**
 * The inspection target reply.
 */
@Data
public class ResultInspectionTargetDTO {
    private List<PullInspectionTargetDTO> data;
}
