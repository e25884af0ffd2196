package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A token of the rain and water service.
 */
@Data
public class TokenDataResultDTO {
    private String accessToken;
    private String tokenType;
}
