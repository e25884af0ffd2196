package com.valdanix.dts.common.enums;

import lombok.AllArgsConstructor;

/**
 * Maps a pump-station tag to the setter, taking one String, that holds its value: on PumpDataDTO
 * for the pump tags (led by the pump's digit, 12YC for both pumps), on StaSluiceGateDataDTO for the
 * gate tags (ZM-) and the inner and outer river levels NHSW and WHSW.
 */
@AllArgsConstructor
public enum NewBzqStationTagEnum {
    PUMP_1_RUN("1YX", "setRunStatus"),
    PUMP_1_FAULT("1GZ", "setFaultStatus"),
    PUMP_1_CURRENT("1DL", "setCurrent"),
    PUMP_2_RUN("2YX", "setRunStatus"),
    PUMP_2_FAULT("2GZ", "setFaultStatus"),
    PUMP_2_CURRENT("2DL", "setCurrent"),
    PUMP_1_2_REMOTE("12YC", "setRemoteStatus"),
    GATE_OPENING("ZM-KD", "setOpeningDegree"),
    GATE_OPEN("ZM-KZ", "setOpenStatus"),
    INNER_RIVER_LEVEL("NHSW", "setInnerWaterLevel"),
    OUTER_RIVER_LEVEL("WHSW", "setOuterWaterLevel");

    private final String code;

    private final String property;

    /**
     * The setter name of a tag, or null for a tag that is not mapped.
     */
    public static String getPropertyByCode(String code) {
        for (NewBzqStationTagEnum tag : values()) {
            if (tag.code.equals(code)) {
                return tag.property;
            }
        }
        return null;
    }
}
