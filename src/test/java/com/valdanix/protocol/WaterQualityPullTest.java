/*
 * Drives the water-quality pull endpoints against routes registered per path and checks the
 * messages each pull returns. The history tests rely on state kept between calls: a reading
 * already sent as history is not sent again until its timestamp changes, while the real-time
 * message is returned on every pull. Readings without a timestamp or older than the last hour, and
 * replies with an error code, produce no history message.
 */
package com.valdanix.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The water-quality pulls; the site service at the fixed address is the local server, reached
 * through the JVM's proxy settings.
 */
class WaterQualityPullTest extends JobTestSupport {

    /**
     * Timestamps are relative to the current time and use the format of the served readings, so
     * the last-hour checks hold whenever the suite runs.
     */
    private static String minutesAgo(long minutes) {
        return LocalDateTime.now().minusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Each id becomes a site entry whose SiteName is 站 followed by the id, wrapped in an envelope
     * with status "1".
     */
    private static void serveSites(String... ids) {
        List<Map<String, String>> sites = Arrays.stream(ids).map(id -> Map.of("SiteID", id, "SiteName", "站" + id)).toList();
        serve("/SiteInfo/List", req -> body(Map.of("status", "1", "data", sites)));
    }

    /**
     * The handler answers only requests that carry a SiteID param and returns null for any other
     * request.
     */
    private static void serveReadings(String path, List<Map<String, String>> readings) {
        serve(path, req -> req.params().containsKey("SiteID") ? body(Map.of("status", "1", "data", readings)) : null);
    }

    @Test
    void waterQualityDataSendsTheReadingsOfTheLastHour() throws Exception {
        serveSites("Q1");
        // Of three readings, only the ten-minute-old one falls in the last hour. The first has no
        // TimeStamp and the third is 150 minutes old, so exactly one history message (PH 7.1)
        // follows the real-time one.
        serveReadings("/SiteData/RealInfo", List.of(Map.of("PH", "5.0"), Map.of("TimeStamp", minutesAgo(10), "PH", "7.1"),
                Map.of("TimeStamp", minutesAgo(150), "PH", "6.0")));
        List<MessageDataDTO> messages = call("/pull/WaterQualityData");
        assertEquals(2, messages.size());
        assertKind(MessageTypeEnum.WATER_QUALITY_REAL, messages.get(0));
        assertKind(MessageTypeEnum.WATER_QUALITY_HIS, messages.get(1));
        assertEquals("Q1", record(messages.get(0)).getString("siteId"));
        assertEquals("7.1", record(messages.get(1)).getString("PH"));
    }

    @Test
    void historyIsSentOncePerSiteAndTimestamp() throws Exception {
        serveSites("Q2");
        serveReadings("/SiteData/RealInfo", List.of(Map.of("TimeStamp", minutesAgo(10), "PH", "7.1")));
        String earlier = minutesAgo(10);
        serve("/wq/new", req -> body(Map.of("data", List.of(Map.of("id", 72, "TimeStamp", earlier, "PH", "7.3")))));
        assertEquals(2, call("/pull/WaterQualityData").size());
        assertEquals(2, call("/pull/waterQualityDataNew").size());
        // A second pull with unchanged timestamps repeats only the real-time message, because the
        // history for this site and timestamp was already sent.
        List<MessageDataDTO> again = call("/pull/WaterQualityData");
        List<MessageDataDTO> againNew = call("/pull/waterQualityDataNew");
        assertEquals(1, again.size());
        assertKind(MessageTypeEnum.WATER_QUALITY_REAL, again.get(0));
        assertEquals(1, againNew.size());
        assertKind(MessageTypeEnum.WATER_QUALITY_REAL, againNew.get(0));
        // Readings with new, one-minute-old timestamps count as unseen again, so both pulls return
        // two messages once more.
        serveReadings("/SiteData/RealInfo", List.of(Map.of("TimeStamp", minutesAgo(1), "PH", "7.2")));
        String later = minutesAgo(1);
        serve("/wq/new", req -> body(Map.of("data", List.of(Map.of("id", 72, "TimeStamp", later, "PH", "7.4")))));
        assertEquals(2, call("/pull/WaterQualityData").size());
        assertEquals(2, call("/pull/waterQualityDataNew").size());
    }

    @Test
    void waterQualityDataNewMapsTheReadingOfEachSite() throws Exception {
        serve("/wq/new", req -> body(Map.of("data", List.of(Map.of("id", 7, "name", "七号站", "PH", "7.6", "ORP", "210", "TimeStamp", "2026-12-18 10:00:00")))));
        List<MessageDataDTO> messages = call("/pull/waterQualityDataNew");
        assertEquals(2, messages.size());
        assertKind(MessageTypeEnum.WATER_QUALITY_REAL, messages.get(0));
        assertKind(MessageTypeEnum.WATER_QUALITY_HIS, messages.get(1));
        // Mapping rules: the numeric id becomes the string siteCode and name becomes SiteName. PH
        // keeps its key, while ORP is renamed to lowercase orp.
        assertEquals("7", record(messages.get(0)).getString("siteCode"));
        assertEquals("七号站", record(messages.get(0)).getString("SiteName"));
        assertEquals("7.6", record(messages.get(0)).getString("PH"));
        assertEquals("210", record(messages.get(0)).getString("orp"));
        // A reply with code 500 and no data list makes the pull return an empty list instead of
        // failing.
        serve("/wq/new", req -> body(Map.of("code", 500, "msg", "error")));
        assertEquals(List.of(), call("/pull/waterQualityDataNew"));
    }

    @Test
    void wqHisDataSendsTodaysHistoryOfEachSite() throws Exception {
        serveSites("H1", "H2");
        // Drops the requests recorded earlier, so the search at the end finds one made by this
        // pull.
        REQUESTS.clear();
        serveReadings("/SiteData/HisInfo", List.of(Map.of("TimeStamp", "2026-12-18 08:00:00", "PH", "6.9")));
        // Both sites receive the same served reading, and the second message carries H2, so
        // messages follow the order of the site list.
        List<MessageDataDTO> messages = call("/pull/wqHisData");
        assertEquals(2, messages.size());
        assertKind(MessageTypeEnum.WATER_QUALITY_HIS, messages.get(0));
        assertEquals("H2", record(messages.get(1)).getString("siteId"));
        // The history query must cover today only, with both StartTime and EndTime set to the
        // current date in ISO form.
        Req asked = REQUESTS.stream().filter(r -> r.path().equals("/SiteData/HisInfo")).findFirst().orElseThrow();
        assertEquals(LocalDate.now().toString(), asked.params().get("StartTime"));
        assertEquals(LocalDate.now().toString(), asked.params().get("EndTime"));
    }

    @Test
    void wqStationInfoSendsTheSiteListAsOneMessage() throws Exception {
        serveSites("S7", "S8");
        // The whole site list becomes a single message whose JSON array keeps the served order and
        // keeps SiteID and SiteName as served.
        List<MessageDataDTO> messages = call("/pull/wqStationInfo");
        assertEquals(1, messages.size());
        assertKind(MessageTypeEnum.WATER_QUALITY_SITE, messages.get(0));
        JSONArray sites = JSONArray.parseArray(messages.get(0).getJsonData());
        assertEquals("S8", sites.getJSONObject(1).getString("SiteID"));
        assertEquals("站S8", sites.getJSONObject(1).getString("SiteName"));
    }
}
