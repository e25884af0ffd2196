/*
 * Checks the pulls fed over HTTP: each test registers routes on the shared local server with
 * serve, calls a pull endpoint and inspects the messages. Some tests also check the params the
 * pull sent, read from REQUESTS after clearing it. The history API routes answer only requests
 * with the expected factorCodes and an X-Signature header. The rain service answers data only to
 * the bearer token it handed out, so a pull that skips either step gets an error body or a 404.
 * Station codes S1 and F1 and the name of S1 come from the properties JobTestSupport registers.
 * Several pulls answer a real and a history message per reading, alternating.
 */
package com.valdanix.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.dts.common.constant.RedisKeyConstant;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * The rain, water-level, flux, LiuXia and GPS pulls, from their HTTP sources and the history API.
 */
class HydrologyPullTest extends JobTestSupport {

    /**
     * Format of the rain begin_time and end_time params, used to compare them.
     */
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Builds a HashMap from alternating keys and values, e.g. map("a", 1, "b", 2) gives {a=1,
     * b=2}; each key must be a String, and an odd count of arguments throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static long millisAgo(long minutes) {
        // Epoch milliseconds the given minutes before now, e.g. 30 gives now minus 1,800,000.
        return System.currentTimeMillis() - minutes * 60_000;
    }

    /**
     * The history API answers the readings that items gives for a request of the factor.
     */
    private static void serveHistory(String factor, Function<Req, List<Map<String, Object>>> items) {
        // Any other factor, or a request without X-Signature, gets an err body with no items;
        // registering another factor replaces the previous /history route.
        serve("/history", req -> factor.equals(req.params().get("factorCodes")) && req.headers().containsKey("X-Signature")
                ? body(map("ret", map("items", items.apply(req)))) : body(map("err", "unknown factor")));
    }

    /**
     * The rain and water service hands out a token and answers a data request that carries it.
     */
    private static void serveRainData(String mappingId, List<Map<String, Object>> records) {
        // The token route answers without checks; the data route compares Authorization with the
        // token type and token joined by a space, and gives a 404 on a mismatch or another
        // mappingId.
        serve("/rw/token", req -> body(map("data", map("accessToken", "acc", "tokenType", "Bearer"))));
        serve("/rw/basic/data", req -> "Bearer acc".equals(req.headers().getFirst("Authorization")) && mappingId.equals(req.params().get("mappingId"))
                ? body(map("data", records)) : null);
    }

    private static List<Map<String, Object>> rainRecords() {
        // R1 has both value DRP and time TM, R2 has only a time and R3 only a value, which shows
        // which records a pull keeps.
        return List.of(map("STCD", "R1", "STNM", "龙井", "TM", "2026-12-18 10:00:00", "DRP", 2.5),
                map("STCD", "R2", "TM", "2026-12-18 10:00:00"), map("STCD", "R3", "DRP", 1.0));
    }

    private static void assertRealAndHistory(List<MessageDataDTO> messages, MessageTypeEnum real, MessageTypeEnum history) {
        // Kinds alternate: indexes 0, 2, 4 are real and 1, 3, 5 history, so four messages stand
        // for two readings.
        for (int i = 0; i < messages.size(); i++) {
            assertKind(i % 2 == 0 ? real : history, messages.get(i));
        }
    }

    @Test
    void rainFallDataTakesTheLastThreeHoursOfReadingsWithValueAndTime() throws Exception {
        serveRainData("DataShare.s_stpptnr_share", rainRecords());
        REQUESTS.clear();
        List<MessageDataDTO> messages = call("/pull/rainFallData");
        // Of the three records only R1 has both DRP and TM, so one reading gives one real and one
        // history message.
        assertEquals(2, messages.size());
        assertRealAndHistory(messages, MessageTypeEnum.RAIN_REAL, MessageTypeEnum.RAIN_HIS);
        assertEquals("R1", record(messages.get(0)).getString("STCD"));
        assertEquals(2.5, record(messages.get(1)).getDouble("DRP"));
        // At 10:25 the hour is 10:00, so begin_time must be 06:59:59 and end_time 11:00:00.
        LocalDateTime hour = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0);
        Req asked = REQUESTS.stream().filter(r -> r.path().equals("/rw/basic/data")).findFirst().orElseThrow();
        assertEquals(hour.minusHours(3).minusSeconds(1).format(SECONDS), asked.params().get("begin_time"));
        assertEquals(hour.plusHours(1).format(SECONDS), asked.params().get("end_time"));
    }

    @Test
    void rainFallDataHourTakesHistoryReadingsOfTheLastTwoHours() throws Exception {
        // Of S1's three items only the 30-minute-old one is expected: the 20-minute one has no
        // value and the 180-minute one is older than two hours.
        serveHistory("DRP", req -> "S1".equals(req.params().get("deviceId"))
                ? List.of(map("time", millisAgo(30), "value", "1.5"), map("time", millisAgo(20)), map("time", millisAgo(180), "value", "4.0"))
                : List.of());
        List<MessageDataDTO> messages = call("/pull/rainFallData/hour");
        assertEquals(2, messages.size());
        assertRealAndHistory(messages, MessageTypeEnum.RAIN_REAL, MessageTypeEnum.RAIN_HIS);
        JSONObject reading = record(messages.get(0));
        assertEquals("S1", reading.getString("STCD"));
        // The name comes from the hyStationCodesName property, not from the reply.
        assertEquals("一号站", reading.getString("STNM"));
        assertEquals(1.5, reading.getDouble("DRP"));
    }

    @Test
    void rainFallMinuteDataNeedsValueAndTimeButItsHourPullOnlyValue() throws Exception {
        serveRainData("DataShare.s_stpptnr0_share", rainRecords());
        List<MessageDataDTO> messages = call("/pull/rainFallMinuteData");
        assertEquals(2, messages.size());
        assertRealAndHistory(messages, MessageTypeEnum.RAIN_MINUTE_REAL, MessageTypeEnum.RAIN_MINUTE_HIS);
        assertEquals("R1", record(messages.get(0)).getString("STCD"));
        List<MessageDataDTO> hour = call("/pull/rainFallMinuteData/hour");
        // The hour variant keeps records that have a value whatever their time, so R1 and R3 give
        // four messages and index 2 is R3's real one.
        assertEquals(4, hour.size());
        assertRealAndHistory(hour, MessageTypeEnum.RAIN_MINUTE_REAL, MessageTypeEnum.RAIN_MINUTE_HIS);
        assertEquals("R3", record(hour.get(2)).getString("STCD"));
    }

    @Test
    void aReplyWithoutItsDataArrayGivesAnEmptyList() throws Exception {
        Map<String, Object> refused = map("code", 401, "msg", "token invalid");
        serveRainData("DataShare.s_stpptnr_share", List.of());
        // Replaces the data route so its reply lacks the data array, while the token route still
        // answers.
        serve("/rw/basic/data", req -> body(refused));
        assertEquals(List.of(), call("/pull/rainFallData"));
        assertEquals(List.of(), call("/pull/rainFallMinuteData"));
        assertEquals(List.of(), call("/pull/rainFallMinuteData/hour"));
        // The LiuXia token and point list answer the same refusal, and that pull must also give an
        // empty list.
        serve("/liuxia/getToken", req -> body(refused));
        serve("/liuxia/getAllPoint", req -> body(refused));
        assertEquals(List.of(), call("/pull/liuXiaData"));
    }

    @Test
    void waterLevelDataTakesTheCurrentHourFromTheHistoryApi() throws Exception {
        // Two items, only the first with a value, so one reading and two messages are expected.
        serveHistory("Z", req -> List.of(map("time", millisAgo(5), "value", "3.25"), map("time", millisAgo(4))));
        REQUESTS.clear();
        List<MessageDataDTO> messages = call("/pull/waterLevelData");
        assertEquals(2, messages.size());
        assertRealAndHistory(messages, MessageTypeEnum.WATER_LEVEL_REAL, MessageTypeEnum.WATER_LEVEL_HIS);
        assertEquals("S1", record(messages.get(0)).getString("STCD"));
        assertEquals("一号站", record(messages.get(0)).getString("STNM"));
        assertEquals(3.25, record(messages.get(0)).getDouble("Z"));
        LocalDateTime hour = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0);
        // The history request is the first one after clearing; its epoch-millisecond window runs
        // from one second before the current hour to the next hour.
        Req asked = REQUESTS.get(0);
        assertEquals(String.valueOf(hour.minusSeconds(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()), asked.params().get("startDatetime"));
        assertEquals(String.valueOf(hour.plusHours(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()), asked.params().get("endDatetime"));
    }

    @Test
    void historyPagesOf999AreFollowedBackFromTheLastReading() throws Exception {
        // The first page holds 999 readings going back from newest one second apart, the oldest at
        // newest minus 998,000. A page that full is expected to make the pull ask again with
        // endDatetime newest minus 998,001, which alone gets one extra reading of 2.0.
        long newest = millisAgo(1);
        serveHistory("Z", req -> {
            long end = Long.parseLong(req.params().get("endDatetime"));
            List<Map<String, Object>> page = new ArrayList<>();
            if (end > newest) {
                for (int i = 0; i < 999; i++) {
                    page.add(map("time", newest - i * 1000L, "value", "1.0"));
                }
            } else if (end == newest - 998_000 - 1) {
                page.add(map("time", end - 1000, "value", "2.0"));
            }
            return page;
        });
        List<MessageDataDTO> messages = call("/pull/waterLevelData");
        assertEquals(2000, messages.size());
        assertEquals(2.0, record(messages.get(1998)).getDouble("Z"));
    }

    @Test
    void fluxDataStartsAtTheStoredTimeOrElseAtTheStartOfTheDay() throws Exception {
        RedisTemplate<Object, Object> redis = context.getBean("redisTemplate", RedisTemplate.class);
        // Deleting the stored time first makes the pull start at midnight today, whatever an
        // earlier run left.
        redis.delete(RedisKeyConstant.FLUX_REAL_DATA + "TIME");
        serveHistory("hydrological39", req -> "F1".equals(req.params().get("deviceId"))
                ? List.of(map("time", LocalDateTime.of(2026, 12, 18, 8, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), "value", "1.75"))
                : List.of());
        REQUESTS.clear();
        List<MessageDataDTO> messages = call("/pull/fluxData");
        assertEquals(1, messages.size());
        assertKind(MessageTypeEnum.FLUX_REAL, messages.get(0));
        assertEquals("F1", record(messages.get(0)).getString("pointCode"));
        assertEquals(1.75, record(messages.get(0)).getDouble("waterLevel"));
        // The epoch reply time comes back as local timestamp text with a tenth-of-second part.
        assertEquals("2026-12-18 08:30:00.0", record(messages.get(0)).getString("receivedTime"));
        long startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(String.valueOf(startOfDay), REQUESTS.get(0).params().get("startDatetime"));
        // With a stored date, the next request must start at that date's local midnight.
        redis.opsForValue().set(RedisKeyConstant.FLUX_REAL_DATA + "TIME", "2026-12-10");
        REQUESTS.clear();
        call("/pull/fluxData");
        long stored = LocalDate.of(2026, 12, 10).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(String.valueOf(stored), REQUESTS.get(0).params().get("startDatetime"));
        // Removed again so later pulls start from today.
        redis.delete(RedisKeyConstant.FLUX_REAL_DATA + "TIME");
    }

    @Test
    void liuXiaSendsLevelsAndTheFlowOfAStations() throws Exception {
        serve("/liuxia/getToken", req -> body(map("data", "lx")));
        // The point list answers only the token that getToken gave; both points then get level and
        // flow replies that echo their iccid.
        serve("/liuxia/getAllPoint", req -> "lx".equals(req.params().get("token")) ? body(map("data", List.of(
                map("iccid", "A01", "name", "A留下桥", "longitude", "120.05", "latitude", "30.25"),
                map("iccid", "B01", "name", "B小和山", "longitude", "120.06", "latitude", "30.26")))) : null);
        serve("/liuxia/getLevelData", req -> body(map("data", map("iccid", req.params().get("iccid"), "data", 2.5, "time", "2026-12-18 10:00:00"))));
        serve("/liuxia/getFlowData", req -> body(map("data", map("iccid", req.params().get("iccid"), "instant", 7200.0, "time", "2026-12-18 10:00:00"))));
        List<MessageDataDTO> messages = call("/pull/liuXiaData");
        // Expected order: four level messages, real and history for A01 and then B01, followed by
        // one FLUX_REAL and one FLUX_STATION message, both for A01 only.
        assertEquals(6, messages.size());
        assertRealAndHistory(messages.subList(0, 4), MessageTypeEnum.WATER_LEVEL_REAL, MessageTypeEnum.WATER_LEVEL_HIS);
        assertEquals("B小和山", record(messages.get(2)).getString("STNM"));
        assertEquals(120.06, record(messages.get(2)).getDouble("X"), 1e-6);
        assertKind(MessageTypeEnum.FLUX_REAL, messages.get(4));
        JSONObject flux = record(messages.get(4));
        assertEquals("A01", flux.getString("pointCode"));
        // The flow reply carries only instant 7200.0, and the test expects flowSpeed 2.0 and
        // reportTimeFlux 240.0 from it, with the water level taken from the level reply.
        assertEquals(2.0, flux.getDouble("flowSpeed"));
        assertEquals(240.0, flux.getDouble("reportTimeFlux"));
        assertEquals(2.5, flux.getDouble("waterLevel"));
        assertEquals("2026-12-18 10:00:00.0", flux.getString("receivedTime"));
        assertKind(MessageTypeEnum.FLUX_STATION, messages.get(5));
        assertEquals("A留下桥", record(messages.get(5)).getString("name"));
    }

    @Test
    void gpsRealDataLogsInAndSendsEachVehicle() throws Exception {
        // Login gives the session id that the realtime route requires; without it the route
        // answers 404.
        serve("/gps/login", req -> body(map("rspCode", "1", "sessionId", "sid")));
        serve("/gps/realtime", req -> "sid".equals(req.params().get("sessionId"))
                ? body(map("rspCode", "1", "list", List.of(map("vehicleId", "V1", "longitude", 120.1, "latitude", 30.2)))) : null);
        List<MessageDataDTO> messages = call("/pull/gpsRealData");
        assertEquals(1, messages.size());
        assertKind(MessageTypeEnum.GPS_REAL_TIME, messages.get(0));
        assertEquals("V1", record(messages.get(0)).getString("vehicleId"));
        assertEquals(30.2, record(messages.get(0)).getDouble("latitude"));
    }
}
