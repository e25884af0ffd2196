package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * The rain and water service's token reply.
 */
@Data
public class TokenResultDTO {
    private TokenDataResultDTO data;
}
