package com.valdanix.dts.common.dto;

import java.util.List;

import lombok.Data;

/**
 * The inspection item reply.
 */
@Data
public class ResultInspectionDTO {
    private List<PullInspectionItemDTO> list;
}
