/*
 * Reads only allList from the outlet reply, so any other list in that reply is dropped.
 */
package com.valdanix.dts.common.dto;

import java.util.List;

import lombok.Data;

/**
 * The discharge outlet reply.
 */
@Data
public class ResultDischargePortTargetDTO {
    private List<PullDischargePortTargetDTO> allList;
}
