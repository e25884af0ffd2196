/*
 * Carries one channel water reading, with every value kept as a String so it passes on unparsed.
 */
package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A channel water reading.
 */
@Data
public class DmwChannelWaterDataDTO {
    private String dt;
    private String ysll;
    private String yszd;
    private String cdzd;
    private String jyyw1;
    private String jyyw2;
    private String jyll1;
    private String jyll2;
}
