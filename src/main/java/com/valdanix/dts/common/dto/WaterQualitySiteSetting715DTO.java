/*
 * Holds the cycle codes of one 715 buoy, one per measured item, together with fubiaoNum, all kept
 * as text.
 */
package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * The sampling cycle codes of a 715 buoy.
 */
@Data
public class WaterQualitySiteSetting715DTO {
    private String fubiaoNum;
    private String gpsCycle;
    private String phCycle;
    private String toumingduCycle;
    private String rongjieyangCycle;
    private String orpCycle;
    private String yingyangyanCycle;
    private String lanlvzaoCycle;
}
