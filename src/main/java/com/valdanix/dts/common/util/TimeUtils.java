package com.valdanix.dts.common.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import lombok.AllArgsConstructor;

/**
 * Time helpers.
 */
public class TimeUtils {

    @AllArgsConstructor
    public enum TimeEnum {
        DAY(ChronoUnit.DAYS);

        private final ChronoUnit unit;
    }

    /**
     * The start, in millis, of the period that holds the given millis, in the JVM's time zone.
     */
    public static Long getStartTime(long millis, TimeEnum timeEnum) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).truncatedTo(timeEnum.unit).toInstant().toEpochMilli();
    }
}
