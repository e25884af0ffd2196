package com.valdanix.dts.common.dto;

import java.util.List;

import lombok.Data;

/**
 * The city patrol service's case type reply.
 */
@Data
public class ResultDTO {
    private List<CrimialTypeDTO> list;
}
