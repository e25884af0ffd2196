/*
 * Reads station rows and per-station cycle settings from the dataSourceFor715Common source and
 * recent readings from the dataSourceFor715 source, and turns them into MessageDataDTO messages
 * serialised with fastjson. pullData first builds one site message holding the whole station list,
 * filling blank jingdu/weidu from the newest dbo.jingdu_weidu row. It then builds a
 * WATER_QUALITY_REAL and a WATER_QUALITY_HIS message for each station that has a settings row and
 * at least one reading. Each reading is looked up in a window that ends at the current time
 * rounded down to a quarter hour and starts a cycle-dependent span earlier. Every query opens its
 * own connection, and SQL errors are logged rather than thrown, leaving empty lists, partial lists
 * or null values.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.WaterQualityDataDTO;
import com.valdanix.dts.common.dto.WaterQualitySite715DTO;
import com.valdanix.dts.common.dto.WaterQualitySiteSetting715DTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import jakarta.annotation.Resource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.assertj.core.util.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Registered under the bean name waterQuality715; apart from the two injected DataSources it keeps
 * no state between calls, so each pull rebuilds everything from the databases.
 */
@Service("waterQuality715")
public class WaterQuality715PullServiceImpl implements IPullDataService {

    private static Logger logger = LoggerFactory.getLogger(WaterQuality715PullServiceImpl.class);
    /**
     * Source for the reading tables (suanjiandu, toumingdu, rongjieyang, ORP, lanlvzao,
     * yingyangyan) and for dbo.jingdu_weidu.
     */
    @Resource(name = "dataSourceFor715")
    private DataSource dataSource;
    /**
     * Source for the station list dbo.fubiao and the per-station cycle settings dbo.data_set_one.
     */
    @Resource(name = "dataSourceFor715Common")
    private DataSource dataSourceCommon;

    @Override
    public List<MessageDataDTO> pullData() {
        // The site message goes first, then the per-station REAL/HIS pairs; getStationsMsg always
        // yields exactly one message, so the result is never empty.
        List<MessageDataDTO> resultList = Lists.newArrayList();
        List<MessageDataDTO> stationMsgs = getStationsMsg();
        List<MessageDataDTO> dataMsgs = getDatasMsg();
        if (!CollectionUtils.isEmpty(stationMsgs)) {
            resultList.addAll(stationMsgs);
        }
        if (!CollectionUtils.isEmpty(dataMsgs)) {
            resultList.addAll(dataMsgs);
        }
        return resultList;
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        // Callers get null here rather than an empty list, so they must check for it before
        // iterating.
        return null;
    }


    private List<MessageDataDTO> getStationsMsg() {
        List<MessageDataDTO> resultList = Lists.newArrayList();
        List<WaterQualitySite715DTO> datas = getStations();
        if (!CollectionUtils.isEmpty(datas)) {
            datas.forEach(t -> {
                // Only stations whose jingdu is null or empty get a lookup, and weidu is then
                // overwritten along with it even if it was present; when the lookup finds no row
                // or fails, realP is null and both fields stay unchanged.
                if (StringUtils.isEmpty(t.getJingdu())) {
                    Map<String, String> realP = getStationRealPosition(t.getNum());
                    if (realP != null) {
                        t.setJingdu(realP.get("jingdu"));
                        t.setWeidu(realP.get("weidu"));
                    }
                }
            });
        }
        // One site message is emitted even when no station was read; its JSON is then an empty
        // array.
        MessageDataDTO siteMessage = new MessageDataDTO();
        siteMessage.setType(MessageTypeEnum.WATER_QUALITY_715_SITE.getType());
        siteMessage.setCode(MessageTypeEnum.WATER_QUALITY_715_SITE.getCode());
        siteMessage.setDate(System.currentTimeMillis());
        siteMessage.setJsonData(JSONObject.toJSONString(datas));
        resultList.add(siteMessage);

        return resultList;
    }

    private List<WaterQualitySite715DTO> getStations() {
        List<WaterQualitySite715DTO> dtos = new ArrayList<>();
        Connection connection = null;
        try {
            connection = dataSourceCommon.getConnection();

            // No WHERE clause, so every row of dbo.fubiao becomes a station.
            PreparedStatement ps = connection.prepareStatement("SELECT num, name, address, jingdu, weidu FROM dbo.fubiao");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                WaterQualitySite715DTO dto = new WaterQualitySite715DTO();
                String num = rs.getString("num");
                String name = rs.getString("name");
                String address = rs.getString("address");

                BigDecimal jingdu = rs.getBigDecimal("jingdu");
                BigDecimal weidu = rs.getBigDecimal("weidu");

                dto.setAddress(address);
                dto.setName(name);
                dto.setNum(num);
                // Coordinates are rounded to four decimals with HALF_UP, e.g. 120.123456 becomes
                // "120.1235"; a SQL NULL stays null, which getStationsMsg then treats as blank and
                // looks up.
                dto.setJingdu(jingdu == null ? null : jingdu.setScale(4, RoundingMode.HALF_UP).toString());
                dto.setWeidu(weidu == null ? null : weidu.setScale(4, RoundingMode.HALF_UP).toString());
                dtos.add(dto);
            }
            // Closed here on success; the catch block closes it when a query step fails, and rows
            // read before the failure are still returned.
            connection.close();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
        }
        return dtos;
    }

    /**
     * Returns null when fubiaoNum has no row or the query fails; otherwise a map with the keys
     * jingdu and weidu holding the stored strings, either of which may be null.
     */
    private Map<String, String> getStationRealPosition(String fubiaoNum) {
        Map<String, String> m = null;
        Connection connection = null;
        try {
            connection = dataSource.getConnection();

            // TOP 1 together with ORDER BY dt_show DESC keeps only the newest position row, so the
            // loop below runs at most once.
            PreparedStatement ps = connection.prepareStatement("SELECT TOP 1 jingdu, weidu FROM dbo.jingdu_weidu WHERE fubiao_num = ? ORDER BY dt_show DESC");
            ps.setString(1, fubiaoNum);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                m = new HashMap<>();
                String jingdu = rs.getString("jingdu");
                String weidu = rs.getString("weidu");

                m.put("jingdu", jingdu);
                m.put("weidu", weidu);
            }
            connection.close();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
        }
        return m;
    }


    /**
     * Every reading set is sent twice, as REAL and as HIS, with identical JSON; the two messages
     * can differ only in date, because currentTimeMillis is read separately for each.
     */
    private List<MessageDataDTO> getDatasMsg() {
        List<MessageDataDTO> resultList = Lists.newArrayList();
        List<WaterQualityDataDTO> dataDTOS = getDatas();
        // getDatas never returns null, so no guard is needed; an empty list simply yields no data
        // messages.
        for (WaterQualityDataDTO waterQualityDataDTO : dataDTOS) {
            MessageDataDTO message = new MessageDataDTO();
            message.setType(MessageTypeEnum.WATER_QUALITY_REAL.getType());
            message.setCode(MessageTypeEnum.WATER_QUALITY_REAL.getCode());
            message.setDate(System.currentTimeMillis());
            message.setJsonData(JSONObject.toJSONString(waterQualityDataDTO));
            resultList.add(message);

            MessageDataDTO hisMessage = new MessageDataDTO();
            hisMessage.setType(MessageTypeEnum.WATER_QUALITY_HIS.getType());
            hisMessage.setCode(MessageTypeEnum.WATER_QUALITY_HIS.getCode());
            hisMessage.setDate(System.currentTimeMillis());
            hisMessage.setJsonData(JSONObject.toJSONString(waterQualityDataDTO));
            resultList.add(hisMessage);
        }
        return resultList;
    }

    /**
     * Queries the station list again rather than reusing the one from getStationsMsg, so the
     * coordinate backfill does not apply here; only num is used.
     */
    private List<WaterQualityDataDTO> getDatas() {
        List<WaterQualityDataDTO> dataDTOS = new ArrayList<>();
        List<WaterQualitySite715DTO> stations = getStations();
        List<WaterQualitySiteSetting715DTO> settings = getSiteSetting();
        Map<String, WaterQualitySiteSetting715DTO> setting715DTOMap = new HashMap<>();

        if (!CollectionUtils.isEmpty(settings)) {
            // Keyed on fubiao_num with the merge function keeping the first row, so when two
            // settings rows share a number the later one is ignored, e.g. rows A(ph "01") then
            // A(ph "02") leave A mapped to the "01" row.
            setting715DTOMap.putAll(settings.stream()
                    .collect(Collectors.toMap(WaterQualitySiteSetting715DTO::getFubiaoNum, t -> t, (t1, t2) -> t1)));
        }

        if (!CollectionUtils.isEmpty(stations)) {
            stations.forEach(t -> {
                WaterQualitySiteSetting715DTO setting = setting715DTOMap.get(t.getNum());
                // Stations without a settings row are skipped; a null cycle in a row means a
                // one-day lookback.
                if (setting != null) {
                    // getRealData returns null when none of the six measures has a usable value,
                    // and such stations add nothing.
                    WaterQualityDataDTO realData = getRealData(t.getNum(), setting);
                    if (realData != null) {
                        dataDTOS.add(realData);
                    }
                }
            });
        }
        return dataDTOS;
    }

    /**
     * Returns every settings row as read; on a SQL error it returns whatever rows were collected
     * before the failure.
     */
    private List<WaterQualitySiteSetting715DTO> getSiteSetting() {
        List<WaterQualitySiteSetting715DTO> settingDtos = new ArrayList<>();
        Connection connection = null;
        try {
            connection = dataSourceCommon.getConnection();

            PreparedStatement ps = connection.prepareStatement("SELECT fubiao_num, gps_cycle, rl_rongjieyang_cycle, rl_psd_cycle, rl_lanlvzao_cycle, rl_orp_cycle, rl_yingyangyan_cycle, rl_ph_cycle FROM dbo.data_set_one");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                WaterQualitySiteSetting715DTO dto = new WaterQualitySiteSetting715DTO();
                String fubiaoNum = rs.getString("fubiao_num");
                String gpsCycle = rs.getString("gps_cycle");
                // The column names differ from the setters: rl_psd_cycle feeds setToumingduCycle,
                // which getRealData passes to getTmd for dbo.toumingdu, and rl_rongjieyang_cycle
                // feeds setRongjieyangCycle for getRjy.
                String lanlvzaoCycle = rs.getString("rl_lanlvzao_cycle");
                String orpCycle = rs.getString("rl_orp_cycle");
                String phCycle = rs.getString("rl_ph_cycle");
                String rjyCycle = rs.getString("rl_rongjieyang_cycle");
                String tmdCycle = rs.getString("rl_psd_cycle");
                String ynyCycle = rs.getString("rl_yingyangyan_cycle");
                dto.setFubiaoNum(fubiaoNum);
                dto.setGpsCycle(gpsCycle);
                dto.setLanlvzaoCycle(lanlvzaoCycle);
                dto.setOrpCycle(orpCycle);
                dto.setPhCycle(phCycle);
                dto.setRongjieyangCycle(rjyCycle);
                dto.setToumingduCycle(tmdCycle);
                dto.setYingyangyanCycle(ynyCycle);
                settingDtos.add(dto);
            }
            connection.close();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
        }
        return settingDtos;
    }

    /**
     * Builds one reading set for the station, queried measure by measure against a shared window
     * end, and returns null when every measure comes back empty.
     */
    private WaterQualityDataDTO getRealData(String fubiaoNum, WaterQualitySiteSetting715DTO setting) {
        WaterQualityDataDTO waterQualityDataDTO = new WaterQualityDataDTO();
        waterQualityDataDTO.setSiteId(fubiaoNum);
        LocalDateTime stcTime = LocalDateTime.now();
        Integer minute = stcTime.getMinute();
        // Integer division floors the minute to the quarter hour: 47 gives 47 / 15 * 15 = 45, and
        // 14 gives 0.
        minute = minute / 15 * 15;
        // 转换成当前时间 秒，以15分钟为单位
        stcTime = LocalDateTime.of(stcTime.getYear(), stcTime.getMonth(), stcTime.getDayOfMonth(), stcTime.getHour(), minute, 0);
        // 标记数据是否都为空
        boolean allEmpty = true;
        // Each measure takes its own cycle from the settings row, so the window start can differ
        // from measure to measure while the end stays stcTime.
        String ph = getPh(fubiaoNum, setting.getPhCycle(), stcTime);
        if (ph != null) {
            waterQualityDataDTO.setPH(ph);
            allEmpty = false;
        }
        String tmd = getTmd(fubiaoNum, setting.getToumingduCycle(), stcTime);
        if (tmd != null) {
            waterQualityDataDTO.setTmd(tmd);
            allEmpty = false;
        }
        String rjy = getRjy(fubiaoNum, setting.getRongjieyangCycle(), stcTime);
        if (rjy != null) {
            waterQualityDataDTO.setRJY(rjy);
            allEmpty = false;
        }
        String orp = getOrp(fubiaoNum, setting.getOrpCycle(), stcTime);
        if (orp != null) {
            waterQualityDataDTO.setOrp(orp);
            allEmpty = false;
        }
        List<String> yingyangyan = getYingyangyan(fubiaoNum, setting.getYingyangyanCycle(), stcTime);
        if (yingyangyan != null) {
            // getYingyangyan returns a list only when at least one of its two entries is usable,
            // so allEmpty is cleared for any non-null list, while each entry is still checked on
            // its own because the other may be null or the text null.
            if (yingyangyan.get(0) != null && !yingyangyan.get(0).toLowerCase().equals("null")) {
                waterQualityDataDTO.setZL(yingyangyan.get(0));
            }
            if (yingyangyan.get(1) != null && !yingyangyan.get(1).toLowerCase().equals("null")) {
                waterQualityDataDTO.setND(yingyangyan.get(1));
            }
            allEmpty = false;
        }
        String lanlvzao = getLanlvzao(fubiaoNum, setting.getLanlvzaoCycle(), stcTime);
        if (lanlvzao != null) {
            waterQualityDataDTO.setLanlvzao(lanlvzao);
            allEmpty = false;
        }

        // With no measure found, the station yields no REAL or HIS message at all.
        if (allEmpty) {
            return null;
        }
        // The timestamp is the rounded window end, not the dt_show of any reading, so readings of
        // different ages share one stamp.
        waterQualityDataDTO.setTimeStamp(stcTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return waterQualityDataDTO;
    }

    /**
     * 获取ph值
     */
    private String getPh(String fubiaoNum, String cycle, LocalDateTime stcTime) {
        // Takes the newest row strictly inside (start, stcTime), both bounds exclusive, so a
        // reading stamped exactly at the quarter-hour end waits for a later pull; both times are
        // bound as yyyy-MM-dd HH:mm:ss strings for the database to compare against dt_show.
        String ph = null;
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT suanjiandu, dt_show FROM dbo.suanjiandu WHERE dt_show > ? AND dt_show < ? AND fubiao_num = ? ORDER BY dt_show DESC ");
            ps.setString(1, getStartTimeByCycle(stcTime, cycle));
            ps.setString(2, stcTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            ps.setString(3, fubiaoNum);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String phR = rs.getString("suanjiandu");
                // A value holding the text null in any letter case counts as missing, like SQL
                // NULL; only the newest row is checked, so an older usable row in the window never
                // fills in.
                if (phR != null && !phR.toLowerCase().equals("null")) {
                    ph = phR;
                }
            }
            connection.close();
        } catch (SQLException e) {
            logger.error(e.getMessage());
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e.getMessage());
                }
            }
        }
        return ph;
    }

    /**
     * Same window, ordering and null-text filtering as getPh, against dbo.toumingdu; the cycle
     * passed in comes from rl_psd_cycle.
     */
    private String getTmd(String fubiaoNum, String cycle, LocalDateTime stcTime) {
        String tmd = null;
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT toumingdu, dt_show FROM dbo.toumingdu WHERE dt_show > ? AND dt_show < ? AND fubiao_num = ? ORDER BY dt_show DESC ");
            ps.setString(1, getStartTimeByCycle(stcTime, cycle));
            ps.setString(2, stcTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            ps.setString(3, fubiaoNum);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String tmdR = rs.getString("toumingdu");
                if (tmdR != null && !tmdR.toLowerCase().equals("null")) {
                    tmd = tmdR;
                }
            }
            connection.close();
        } catch (SQLException e) {
            logger.error(e.getMessage());
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
        }
        return tmd;
    }

    /**
     * Same lookup as getPh against dbo.rongjieyang, using the rl_rongjieyang_cycle setting.
     */
    private String getRjy(String fubiaoNum, String cycle, LocalDateTime stcTime) {
        String rjy = null;
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT rongjieyang, dt_show FROM dbo.rongjieyang WHERE dt_show > ? AND dt_show < ? AND fubiao_num = ? ORDER BY dt_show DESC ");
            ps.setString(1, getStartTimeByCycle(stcTime, cycle));
            ps.setString(2, stcTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            ps.setString(3, fubiaoNum);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String rjyR = rs.getString("rongjieyang");
                if (rjyR != null && !rjyR.toLowerCase().equals("null")) {
                    rjy = rjyR;
                }
            }
            connection.close();
        } catch (SQLException e) {
            logger.error(e.getMessage());
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
        }
        return rjy;
    }

    /**
     * Same lookup as getPh against dbo.ORP, using the rl_orp_cycle setting.
     */
    private String getOrp(String fubiaoNum, String cycle, LocalDateTime stcTime) {
        String orp = null;
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT ORP, dt_show FROM dbo.ORP WHERE dt_show > ? AND dt_show < ? AND fubiao_num = ? ORDER BY dt_show DESC ");
            ps.setString(1, getStartTimeByCycle(stcTime, cycle));
            ps.setString(2, stcTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            ps.setString(3, fubiaoNum);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String orpR = rs.getString("ORP");
                if (orpR != null && !orpR.toLowerCase().equals("null")) {
                    orp = orpR;
                }
            }
            connection.close();
        } catch (SQLException e) {
            logger.error(e.getMessage());
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
        }
        return orp;
    }

    /**
     * Same lookup as getPh against dbo.lanlvzao, using the rl_lanlvzao_cycle setting.
     */
    private String getLanlvzao(String fubiaoNum, String cycle, LocalDateTime stcTime) {
        String lanlvzao = null;
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT lanlvzao, dt_show FROM dbo.lanlvzao WHERE dt_show > ? AND dt_show < ? AND fubiao_num = ? ORDER BY dt_show DESC ");
            ps.setString(1, getStartTimeByCycle(stcTime, cycle));
            ps.setString(2, stcTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            ps.setString(3, fubiaoNum);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String lanlvzaoR = rs.getString("lanlvzao");
                if (lanlvzaoR != null && !lanlvzaoR.toLowerCase().equals("null")) {
                    lanlvzao = lanlvzaoR;
                }
            }
            connection.close();
        } catch (SQLException e) {
            logger.error(e.getMessage());
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
        }
        return lanlvzao;
    }

    /**
     * Returns [zonglin, andan] from the newest row in the window when at least one of the two is
     * usable, otherwise null; the unusable entry is kept as read, so callers recheck each entry.
     */
    private List<String> getYingyangyan(String fubiaoNum, String cycle, LocalDateTime stcTime) {
        List<String> zLAndNd = null;
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            PreparedStatement ps = connection.prepareStatement("SELECT zonglin, andan, dt_show FROM dbo.yingyangyan WHERE dt_show > ? AND dt_show < ? AND fubiao_num = ? ORDER BY dt_show DESC ");
            ps.setString(1, getStartTimeByCycle(stcTime, cycle));
            ps.setString(2, stcTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            ps.setString(3, fubiaoNum);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                logger.info("获取营养盐:zonglin:" + rs.getString("zonglin"));
                String zl = rs.getString("zonglin");
                String andan = rs.getString("andan");
                // The row counts if either value is usable, e.g. zonglin "0.12" with andan "NULL"
                // still produces the list, and the caller then sets ZL only.
                if ((zl != null && !zl.toLowerCase().equals("null")) || (andan != null && !andan.toLowerCase().equals("null"))) {
                    zLAndNd = new ArrayList<>();
                    zLAndNd.add(zl);
                    zLAndNd.add(andan);
                }
            }
            connection.close();
        } catch (SQLException e) {
            logger.error(e.getMessage());
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e1.getMessage(), e1);
                }
            }
        }
        return zLAndNd;
    }


    /**
     * Returns the window start as a yyyy-MM-dd HH:mm:ss string, in the same format the reading
     * lookups use for the window end.
     */
    private String getStartTimeByCycle(LocalDateTime stcTime, String cycle) {
        LocalDateTime startTime;
        // Maps the cycle code to a lookback window ending at stcTime: "01" is 30 min, "02" is 60,
        // "04" is 120, "08" is 240, "16" is 480 and "32" is 960, doubling each step. Any other
        // code, including an empty or null one, falls back to one day.
        if ("01".equals(cycle)) {
            startTime = stcTime.minusMinutes(30);
        } else if ("02".equals(cycle)) {
            startTime = stcTime.minusMinutes(60);
        } else if ("04".equals(cycle)) {
            startTime = stcTime.minusMinutes(120);
        } else if ("08".equals(cycle)) {
            startTime = stcTime.minusMinutes(240);
        } else if ("16".equals(cycle)) {
            startTime = stcTime.minusMinutes(480);
        } else if ("32".equals(cycle)) {
            startTime = stcTime.minusMinutes(960);
        } else {
            startTime = stcTime.minusDays(1);
        }
        // minusMinutes and minusDays roll the date back when needed, e.g. stcTime 00:15 with cycle
        // "01" gives 23:45 on the previous day.
        String start = startTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return start;
    }
}
