/*
 * Checks the pulls that read the program's SQL databases: each test writes rows through jdbc into
 * an H2 data source bean, calls a pull endpoint through call and inspects the returned messages
 * with record and assertKind. The in-memory databases outlive each test, so tables are created
 * only if missing. They are either emptied first or, for the pump station snapshots and buoys that
 * are never deleted, given codes (BZ1 to BZ5, FB1 to FB6) that no other test uses. The pump
 * station tests also depend on what the newGatePumpStation bean keeps between calls, and set its
 * pumpStationCode field before each pull to choose the stations read.
 */
package com.valdanix.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The pulls that read SQL Server databases, here H2 in MSSQLServer mode.
 */
class DatabasePullTest extends JobTestSupport {

    /**
     * Timestamp format with milliseconds, used for the pump station snapshot stamps.
     */
    private static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Second-precision format, used for the buoy row stamps and to compare the reported TimeStamp.
     */
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Test
    void bridgeTunnelSendsFacilitiesWithEquipment() throws Exception {
        JdbcTemplate db = jdbc("dataSourceForBridgeTunnel");
        db.execute("CREATE TABLE IF NOT EXISTS BASIC_BRIDGE_TUNNEL (ID VARCHAR(20), NAME VARCHAR(50), UUID VARCHAR(50))");
        // Emptied first because the in-memory table keeps rows written by earlier tests in the
        // same JVM.
        db.update("DELETE FROM BASIC_BRIDGE_TUNNEL");
        db.update("INSERT INTO BASIC_BRIDGE_TUNNEL VALUES ('1', '之江隧道', 'f1'), ('2', '复兴大桥', 'f2')");
        serve("/bridge/equipment", req -> {
            JSONObject asked = JSON.parseObject(req.body());
            // Only facility f1 gets equipment and f2 gets an empty list; the single expected
            // message shows that a facility without equipment is not sent.
            List<Object> equipment = "f1".equals(asked.getString("facilityUuid")) ? List.of(Map.of("equipmentUuid", "e1", "name", "风机")) : List.of();
            return body(Map.of("errcode", 0, "data", equipment));
        });
        // The data route answers the same reading for any equipment, and the test expects it under
        // dataMap keyed by the equipment uuid e1.
        serve("/bridge/data", req -> body(Map.of("errcode", 0, "data",
                List.of(Map.of("code", "speed", "value", "3.5", "time", "2026-12-18 10:00:00")))));
        List<MessageDataDTO> messages = call("/pull/bridgeTunnelFacilityService");
        assertEquals(1, messages.size());
        assertKind(MessageTypeEnum.BRIDGE_TUNNEL, messages.get(0));
        JSONObject facility = record(messages.get(0));
        assertEquals("之江隧道", facility.getJSONObject("facility").getString("name"));
        assertEquals("e1", facility.getJSONArray("equipments").getJSONObject(0).getString("equipmentUuid"));
        assertEquals("3.5", facility.getJSONObject("dataMap").getJSONArray("e1").getJSONObject(0).getString("value"));
    }

    @Test
    void dmwChannelWaterSendsTheNewestRow() throws Exception {
        JdbcTemplate db = jdbc("dataSourceForDmw");
        db.execute("CREATE SCHEMA IF NOT EXISTS dbo");
        db.execute("CREATE TABLE IF NOT EXISTS dbo.Data (ID INT, DT DATETIME, YSLL VARCHAR(20), YSZD VARCHAR(20), CDZD VARCHAR(20),"
                + " JYYW1 VARCHAR(20), JYYW2 VARCHAR(20), JYLL1 VARCHAR(20), JYLL2 VARCHAR(20))");
        db.update("DELETE FROM dbo.Data");
        // Two rows an hour apart; only the 10:00 row (ID 2) is expected, with its columns read
        // back as the lowercase keys ysll and jyll2.
        db.update("INSERT INTO dbo.Data VALUES (1, '2026-12-18 09:00:00', '1.1', '0.1', '0.2', '2.1', '2.2', '3.1', '3.2'),"
                + " (2, '2026-12-18 10:00:00', '1.5', '0.5', '0.6', '2.5', '2.6', '3.5', '3.6')");
        List<MessageDataDTO> messages = call("/pull/dmwChannelWater");
        assertEquals(1, messages.size());
        assertKind(MessageTypeEnum.PULL_DMW_REAL, messages.get(0));
        assertEquals("1.5", record(messages.get(0)).getString("ysll"));
        assertEquals("3.6", record(messages.get(0)).getString("jyll2"));
    }

    @Test
    void fluxStationRoundsThePosition() throws Exception {
        JdbcTemplate db = jdbc("fluxDataSource");
        db.execute("CREATE TABLE IF NOT EXISTS SYS_Point (PointCode VARCHAR(20), PointName VARCHAR(50), XX DECIMAL(12, 7), YY DECIMAL(12, 7))");
        db.update("DELETE FROM SYS_Point");
        // P1's seven-decimal position must come back rounded to four places (120.1234567 to
        // 120.1235, 30.9876543 to 30.9877); P2, with NULL coordinates, is still sent but has no xx
        // value.
        db.update("INSERT INTO SYS_Point VALUES ('P1', '文一路', 120.1234567, 30.9876543), ('P2', '无坐标', NULL, NULL)");
        List<MessageDataDTO> messages = call("/pull/fluxStation");
        assertEquals(2, messages.size());
        assertKind(MessageTypeEnum.FLUX_STATION, messages.get(0));
        assertEquals("P1", record(messages.get(0)).getString("code"));
        assertEquals(120.1235, record(messages.get(0)).getDouble("xx"));
        assertEquals(30.9877, record(messages.get(0)).getDouble("yy"));
        assertNull(record(messages.get(1)).get("xx"));
    }

    /**
     * Writes a snapshot of a pump station's tags, stamped minutesAgo before now.
     */
    private void snapshot(String station, long minutesAgo, Map<String, String> tags) {
        JdbcTemplate db = jdbc("pumpStationSource");
        db.execute("CREATE SCHEMA IF NOT EXISTS dbo");
        // The table name carries the station code, so each station has its own
        // [AutoDB].[dbo].[code_ROWDATA] table; rows are never deleted, so every snapshot written
        // stays for later tests.
        db.execute("CREATE TABLE IF NOT EXISTS [AutoDB].[dbo].[" + station + "_ROWDATA] (TAGNAME VARCHAR(20), [TIMESTAMP] DATETIME, QUALITY VARCHAR(10), [VALUE] VARCHAR(20))");
        // Every tag written by one call shares this stamp, which carries a fixed .123 second
        // fraction.
        String time = LocalDateTime.now().minusMinutes(minutesAgo).withNano(123_000_000).format(MILLIS);
        tags.forEach((tag, value) -> db.update("INSERT INTO [AutoDB].[dbo].[" + station + "_ROWDATA] VALUES (?, ?, '192', ?)", tag, time, value));
    }

    private JSONArray pullPumpStations(String codes) throws Exception {
        // Sets the station list on the bean itself, so the next pull reads exactly these
        // comma-separated codes; the field keeps this value for later tests.
        ReflectionTestUtils.setField(context.getBean("newGatePumpStation"), "pumpStationCode", codes);
        List<MessageDataDTO> messages = call("/pull/newGatePumpStation");
        // All chosen stations come back in one message whose jsonData is an array with one entry
        // per station sent.
        assertEquals(1, messages.size());
        assertKind(MessageTypeEnum.GATE_PUMP_STATION_DATA, messages.get(0));
        return JSON.parseArray(messages.get(0).getJsonData());
    }

    @Test
    void newGatePumpStationMapsTheSecondNewestSnapshot() throws Exception {
        snapshot("BZ1", 10, Map.of("1YX", "1", "2DL", "12.5", "12YC", "1", "1ZZ", "7", "ZM-KD", "0.8", "NHSW", "3.2", "WHSW", "4.1", "1W01", "9"));
        // The newer snapshot holds only 1YX=0, yet the test expects runStatus 1 and the older
        // snapshot's other tags, so the pull is expected to map the second newest snapshot.
        snapshot("BZ1", 5, Map.of("1YX", "0"));
        JSONArray stations = pullPumpStations("BZ1");
        assertEquals(1, stations.size());
        JSONObject station = stations.getJSONObject(0);
        assertEquals("BZ1", station.getJSONObject("stationDataDTO").getString("code"));
        JSONObject origin = JSON.parseObject(station.getJSONObject("stationDataDTO").getString("originData"));
        assertEquals("7", origin.getString("1ZZ"));
        // 1W01 is in the snapshot but is expected to be left out of originData.
        assertFalse(origin.containsKey("1W01"));
        Map<String, JSONObject> pumps = station.getJSONArray("pumpDataDTOList").stream().map(p -> (JSONObject) p)
                .collect(Collectors.toMap(p -> p.getString("pumpId"), p -> p));
        // Pump ids follow the tag prefixes: 1YX gives pump 1's runStatus and 2DL gives pump 2's
        // current. The single tag 12YC is expected to set remoteStatus 1 on both pumps.
        assertEquals("1", pumps.get("1").getString("runStatus"));
        assertEquals("1", pumps.get("1").getString("remoteStatus"));
        assertEquals("12.5", pumps.get("2").getString("current"));
        assertEquals("1", pumps.get("2").getString("remoteStatus"));
        // ZM-KD, NHSW and WHSW are expected on the one gate with code 1, as its opening degree and
        // its inner and outer water level.
        JSONObject gate = station.getJSONArray("staSluiceGateDataDTOList").getJSONObject(0);
        assertEquals("1", gate.getString("sluiceGateCode"));
        assertEquals("0.8", gate.getString("openingDegree"));
        assertEquals("3.2", gate.getString("innerWaterLevel"));
        assertEquals("4.1", gate.getString("outerWaterLevel"));
    }

    @Test
    void newGatePumpStationTakesRecentFirstReadsThenOnlyNewerSnapshots() throws Exception {
        // BZ2's snapshots are 45 and 40 minutes old and BZ3's are 20 and 15; only BZ3 is expected
        // on the first pull, so snapshots that old are not taken on a first read.
        snapshot("BZ2", 45, Map.of("1YX", "1"));
        snapshot("BZ2", 40, Map.of("1YX", "1"));
        snapshot("BZ3", 20, Map.of("1YX", "1"));
        snapshot("BZ3", 15, Map.of("1YX", "0"));
        JSONArray first = pullPumpStations("BZ2,BZ3");
        assertEquals(1, first.size());
        assertEquals("BZ3", first.getJSONObject(0).getJSONObject("stationDataDTO").getString("code"));
        // Nothing newer has been written, so a second pull is expected to send no station.
        assertEquals(0, pullPumpStations("BZ2,BZ3").size());
        snapshot("BZ3", 1, Map.of("1YX", "1"));
        JSONArray newer = pullPumpStations("BZ2,BZ3");
        assertEquals(1, newer.size());
        // After the new 1-minute-old snapshot, BZ3 is sent again with runStatus 0, the value of
        // the 15-minute-old snapshot that is now the second newest.
        assertEquals("0", newer.getJSONObject(0).getJSONArray("pumpDataDTOList").getJSONObject(0).getString("runStatus"));
    }

    @Test
    void newGatePumpStationRemembersNothingFromAFailedBatch() throws Exception {
        snapshot("BZ4", 10, Map.of("1YX", "1"));
        snapshot("BZ4", 5, Map.of("1YX", "0"));
        // BZ5 has no ROWDATA table yet, so this pull of BZ4 and BZ5 is expected to return no
        // messages at all.
        ReflectionTestUtils.setField(context.getBean("newGatePumpStation"), "pumpStationCode", "BZ4,BZ5");
        assertEquals(List.of(), call("/pull/newGatePumpStation"));
        snapshot("BZ5", 10, Map.of("1YX", "1"));
        snapshot("BZ5", 5, Map.of("1YX", "1"));
        // Once BZ5 has snapshots, both stations are sent, so BZ4's earlier read left nothing
        // recorded that would hold it back.
        assertEquals(2, pullPumpStations("BZ4,BZ5").size());
    }

    /**
     * Creates the 715 tables, a buoy with the given cycle for every measure, and one row for each
     * named measure, stamped minutesBefore the current quarter hour.
     */
    private LocalDateTime buoy(String num, String cycle, long minutesBefore, String... measures) {
        JdbcTemplate common = jdbc("dataSourceFor715Common");
        JdbcTemplate data = jdbc("dataSourceFor715");
        common.execute("CREATE SCHEMA IF NOT EXISTS dbo");
        // The buoy is stored with NULL coordinates, so any position a test expects must come from
        // jingdu_weidu rows.
        common.execute("CREATE TABLE IF NOT EXISTS dbo.fubiao (num VARCHAR(20), name VARCHAR(50), address VARCHAR(50), jingdu DECIMAL(12, 6), weidu DECIMAL(12, 6))");
        common.execute("CREATE TABLE IF NOT EXISTS dbo.data_set_one (fubiao_num VARCHAR(20), gps_cycle VARCHAR(2), rl_rongjieyang_cycle VARCHAR(2),"
                + " rl_psd_cycle VARCHAR(2), rl_lanlvzao_cycle VARCHAR(2), rl_orp_cycle VARCHAR(2), rl_yingyangyan_cycle VARCHAR(2), rl_ph_cycle VARCHAR(2))");
        data.execute("CREATE SCHEMA IF NOT EXISTS dbo");
        data.execute("CREATE TABLE IF NOT EXISTS dbo.jingdu_weidu (fubiao_num VARCHAR(20), jingdu VARCHAR(20), weidu VARCHAR(20), dt_show DATETIME)");
        for (String table : new String[] {"suanjiandu", "toumingdu", "rongjieyang", "ORP", "lanlvzao"}) {
            // Each of these measure tables has one value column named like the table itself.
            data.execute("CREATE TABLE IF NOT EXISTS dbo." + table + " (fubiao_num VARCHAR(20), " + table + " VARCHAR(20), dt_show DATETIME)");
        }
        data.execute("CREATE TABLE IF NOT EXISTS dbo.yingyangyan (fubiao_num VARCHAR(20), zonglin VARCHAR(20), andan VARCHAR(20), dt_show DATETIME)");
        // Rows are added without deleting, so every buoy number must be new to the run.
        common.update("INSERT INTO dbo.fubiao VALUES (?, '浮标', '西湖', NULL, NULL)", num);
        common.update("INSERT INTO dbo.data_set_one VALUES (?, ?, ?, ?, ?, ?, ?, ?)", num, cycle, cycle, cycle, cycle, cycle, cycle, cycle);
        LocalDateTime now = LocalDateTime.now();
        // Floors now to the quarter hour: at 10:37:42 the minute 37 / 15 * 15 = 30 gives a slot of
        // 10:30:00, and minutesBefore 10 then stamps the rows at 10:20:00; a negative value stamps
        // them after the slot.
        LocalDateTime slot = now.withMinute(now.getMinute() / 15 * 15).withSecond(0).withNano(0);
        String time = slot.minusMinutes(minutesBefore).format(SECONDS);
        for (String measure : measures) {
            if (measure.equals("yingyangyan")) {
                // yingyangyan stores two values; andan is the text 'null', which the reading is
                // expected to report as a missing ND.
                data.update("INSERT INTO dbo.yingyangyan VALUES (?, '0.12', 'null', ?)", num, time);
            } else {
                data.update("INSERT INTO dbo." + measure + " VALUES (?, '7.2', ?)", num, time);
            }
        }
        return slot;
    }

    private static JSONObject reading(List<MessageDataDTO> messages, MessageTypeEnum kind, String num) {
        // Takes the first message of the given kind whose parsed record has this siteId, or null
        // when none matches; each such message holds a single record.
        return messages.stream().filter(m -> m.getCode().equals(kind.getCode())).map(DatabasePullTest::record)
                .filter(r -> num.equals(r.getString("siteId"))).findFirst().orElse(null);
    }

    @Test
    void waterQuality715SendsBuoysAndTheirReadings() throws Exception {
        LocalDateTime slot = buoy("FB1", "01", 10, "suanjiandu", "yingyangyan");
        // Two positions an hour apart; the site is expected to carry the later one, 120.3 and
        // 30.4.
        jdbc("dataSourceFor715").update("INSERT INTO dbo.jingdu_weidu VALUES ('FB1', '120.1', '30.2', '2026-12-18 08:00:00'),"
                + " ('FB1', '120.3', '30.4', '2026-12-18 09:00:00')");
        List<MessageDataDTO> messages = call("/pull/waterQuality715");
        assertKind(MessageTypeEnum.WATER_QUALITY_715_SITE, messages.get(0));
        JSONObject site = JSON.parseArray(messages.get(0).getJsonData()).stream().map(s -> (JSONObject) s)
                .filter(s -> "FB1".equals(s.getString("num"))).findFirst().orElseThrow();
        assertEquals("120.3", site.getString("jingdu"));
        assertEquals("30.4", site.getString("weidu"));
        // The real and the history message must both hold the reading: the suanjiandu value 7.2 as
        // PH, zonglin 0.12 as ZL, no ND, and the slot time itself rather than the row's stamp 10
        // minutes earlier.
        for (MessageTypeEnum kind : new MessageTypeEnum[] {MessageTypeEnum.WATER_QUALITY_REAL, MessageTypeEnum.WATER_QUALITY_HIS}) {
            JSONObject reading = reading(messages, kind, "FB1");
            assertEquals("7.2", reading.getString("PH"));
            assertEquals("0.12", reading.getString("ZL"));
            assertNull(reading.getString("ND"));
            assertEquals(slot.format(SECONDS), reading.getString("TimeStamp"));
        }
    }

    @Test
    void waterQuality715LooksBackByEachCycle() throws Exception {
        // Each buoy has one row. The test expects that cycle 01 with a row 40 minutes before the
        // slot is not read, while cycle 02 at 40 minutes is. It also expects an empty or null
        // cycle to still find a row 20 hours back, and a row 5 minutes after the slot not to be
        // read.
        buoy("FB2", "01", 40, "suanjiandu");
        buoy("FB3", "02", 40, "suanjiandu");
        buoy("FB4", "", 20 * 60, "suanjiandu");
        buoy("FB5", "01", -5, "suanjiandu");
        buoy("FB6", null, 20 * 60, "suanjiandu");
        List<MessageDataDTO> messages = call("/pull/waterQuality715");
        assertNull(reading(messages, MessageTypeEnum.WATER_QUALITY_REAL, "FB2"));
        assertEquals("7.2", reading(messages, MessageTypeEnum.WATER_QUALITY_REAL, "FB3").getString("PH"));
        assertEquals("7.2", reading(messages, MessageTypeEnum.WATER_QUALITY_REAL, "FB4").getString("PH"));
        assertNull(reading(messages, MessageTypeEnum.WATER_QUALITY_REAL, "FB5"));
        assertEquals("7.2", reading(messages, MessageTypeEnum.WATER_QUALITY_REAL, "FB6").getString("PH"));
    }
}
