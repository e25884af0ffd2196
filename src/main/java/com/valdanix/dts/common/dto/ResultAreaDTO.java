package com.valdanix.dts.common.dto;

import java.util.List;

import lombok.Data;

/**
 * The city patrol service's area reply.
 */
@Data
public class ResultAreaDTO {
    private List<PullAreaDTO> list;
}
