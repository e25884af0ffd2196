package com.valdanix.protocol.pull;

import lombok.Data;

/**
 * The city patrol service's login reply.
 */
@Data
public class UserInfoDTO {
    private String token;
}
