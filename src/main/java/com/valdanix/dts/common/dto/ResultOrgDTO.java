/*
 * Wraps the organizations of one department type under list.
 */
package com.valdanix.dts.common.dto;

import java.util.List;

import lombok.Data;

/**
 * The organization reply.
 */
@Data
public class ResultOrgDTO {
    private List<PullOrgValueDTO> list;
}
