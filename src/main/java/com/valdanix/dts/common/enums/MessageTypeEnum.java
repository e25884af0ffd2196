/*
 * Lists every kind of message: code is the kind's own key, and type is the family it belongs to.
 * Several kinds share a family; for example, the thirteen kinds from CASE_NOTICE to PULL_ORG_FIVE
 * all have city_patrol. Both values are plain strings.
 */
package com.valdanix.dts.common.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The kinds of message: code names the kind, type the family of data it belongs to.
 */
@Getter
@AllArgsConstructor
public enum MessageTypeEnum {
    CASE_NOTICE("case_notice", "city_patrol"),
    PULL_AREA("pull_area", "city_patrol"),
    CRIMIAL_TYPE("crimial_type", "city_patrol"),
    QUESTION_CLASS("question_class", "city_patrol"),
    PROBLEM_SOURCE("problem_source", "city_patrol"),
    CURING_REPORT_TARGET("curing_report_target", "city_patrol"),
    INSPECTION_ITEM("inspection_item", "city_patrol"),
    INSPECTION_TARGET("inspection_target", "city_patrol"),
    DISCHARGE_PORT_TARGET("discharge_port_target", "city_patrol"),
    PULL_ORG_ONE("pull_org_one", "city_patrol"),
    PULL_ORG_SEC("pull_org_sec", "city_patrol"),
    /**
     * The pullOrg test expects this kind for department types 3 and 4 alike. The enum has no
     * fourth org kind.
     */
    PULL_ORG_THIRD("pull_org_third", "city_patrol"),
    PULL_ORG_FIVE("pull_org_five", "city_patrol"),
    PULL_DOWN("pull_down", "pull_down"),
    MANHOLE_WATER_LEVEL("manhole_water_level", "manhole"),
    WEATHER_PARAM("weather_param", "weather"),
    BRIDGE_TUNNEL("bridge_tunnel", "bridge_tunnel"),
    GPS_REAL_TIME("gps_real_time", "gps"),
    PULL_DMW_REAL("pull_dmw_real", "channel_water"),
    FLUX_STATION("flux_station", "flux"),
    FLUX_REAL("flux_real", "flux"),
    GATE_PUMP_STATION_DATA("gate_pump_station_data", "gate_pump_station"),
    WATER_LEVEL_REAL("water_level_real", "water_level"),
    /**
     * Real and historical kinds share a family here and in rain and water_quality, so only code
     * tells them apart.
     */
    WATER_LEVEL_HIS("water_level_his", "water_level"),
    RAIN_REAL("rain_real", "rain"),
    RAIN_HIS("rain_his", "rain"),
    RAIN_MINUTE_REAL("rain_minute_real", "rain"),
    RAIN_MINUTE_HIS("rain_minute_his", "rain"),
    WATER_QUALITY_SITE("water_quality_site", "water_quality"),
    WATER_QUALITY_715_SITE("water_quality_715_site", "water_quality"),
    WATER_QUALITY_REAL("water_quality_real", "water_quality"),
    WATER_QUALITY_HIS("water_quality_his", "water_quality");

    /**
     * Each constant has its own code, while type repeats across constants.
     */
    private final String code;

    private final String type;
}
