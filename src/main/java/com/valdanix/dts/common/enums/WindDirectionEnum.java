package com.valdanix.dts.common.enums;

import lombok.AllArgsConstructor;

/**
 * The compass directions by the code that a weather payload's WINDIR carries.
 */
@AllArgsConstructor
public enum WindDirectionEnum {
    NORTH("N", "北风"),
    NORTH_EAST("NE", "东北风"),
    EAST("E", "东风"),
    SOUTH_EAST("SE", "东南风"),
    SOUTH("S", "南风"),
    SOUTH_WEST("SW", "西南风"),
    WEST("W", "西风"),
    NORTH_WEST("NW", "西北风");

    private final String code;

    private final String name;

    /**
     * The name of a code, or null for a code that is no direction.
     */
    public static String getStrByCode(String code) {
        for (WindDirectionEnum direction : values()) {
            if (direction.code.equals(code)) {
                return direction.name;
            }
        }
        return null;
    }
}
