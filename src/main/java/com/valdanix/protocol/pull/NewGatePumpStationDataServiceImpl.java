/*
 * Polls a pump-station database for the latest complete snapshot of each configured station and
 * packs every new snapshot into one gate-pump message. pullData reads the comma-separated station
 * codes and runs one query per station on a single shared connection. It sorts each row by its tag
 * name into pump, sluice-gate or station values, and fills DTOs by calling setters whose names
 * come from NewBzqStationTagEnum. A static map remembers the last accepted snapshot time per
 * station, so later calls only emit newer data. Any SQL or reflection failure drops the whole
 * batch and returns an empty list, and no time from that batch is remembered.
 */
package com.valdanix.protocol.pull;

import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.GatePumpRealDataDTO;
import com.valdanix.dts.common.dto.GatePumpStationDataDTO;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.PumpDataDTO;
import com.valdanix.dts.common.dto.StaSluiceGateDataDTO;
import com.valdanix.dts.common.dto.StationDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.dts.common.enums.NewBzqStationTagEnum;

import jakarta.annotation.Resource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.assertj.core.util.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("newGatePumpStation")
public class NewGatePumpStationDataServiceImpl implements IPullDataService {
    private static Logger logger = LoggerFactory.getLogger(NewGatePumpStationDataServiceImpl.class);
    @Resource(name = "pumpStationSource")
    private DataSource dataSource;
    /**
     * Empty by default; then the station list stays empty and pullData still opens a connection
     * and returns one message whose JSON is an empty array.
     */
    @Value("${pumpstation.database-code:}")
    private String pumpStationCode;
    /**
     * Maps a station code to the epoch-millisecond time of the last snapshot emitted for it; being
     * static, it lives for the whole JVM across all calls, and a station absent from it is treated
     * as a first read.
     */
    private static Map<String, Long> STATION_CODE_TIME_MAP = new HashMap<>();

    @Override
    public List<MessageDataDTO> pullData() {
        // Taken once, so every row of every station in this call is aged against the same instant.
        long currentTime = System.currentTimeMillis();
        // Created per call; the pattern matches the part of TIMESTAMP before the fractional
        // seconds, which is cut off below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        logger.info("获取闸泵站数据开始: "+currentTime);
        Connection connection = null;
        List<MessageDataDTO> result = Lists.newArrayList();
        List<String> pumpStationCodeList = Lists.newArrayList();
        if (!StringUtils.isEmpty(pumpStationCode)) {
            // Codes are split on commas without trimming, so spaces around a code become part of
            // the table name.
            String[] pumpStationCodeArray = pumpStationCode.split(",");
            pumpStationCodeList = Lists.newArrayList(pumpStationCodeArray);
        }
        try {
            // One connection serves every station; it is closed in the finally block whether the
            // loop finishes or throws.
            connection = dataSource.getConnection();
            List<GatePumpRealDataDTO> gatePumpRealDataDTOS = Lists.newArrayList();
            Map<String, Long> stationCodeTimeMap = new HashMap<>();
            //遍历站点
            for (int i = 0; i < pumpStationCodeList.size() ; i++) {
                // The output DTOs are wired together before querying so the row loop can fill them
                // in place; they are added to the output only when at least one row passes the
                // time filter.
                GatePumpRealDataDTO gatePumpRealDataDTO = new GatePumpRealDataDTO();
                List<PumpDataDTO> pumpDataDTOList = Lists.newArrayList();

                StationDataDTO stationDataDTO = new StationDataDTO();
                List<StaSluiceGateDataDTO> staSluiceGateDataDTOList = new ArrayList<>();
                // Only one gate DTO is made per station, and every gate tag writes into it; its
                // gate code is fixed to "1" later.
                StaSluiceGateDataDTO staSluiceGateDataDTO = new StaSluiceGateDataDTO();
                staSluiceGateDataDTOList.add(staSluiceGateDataDTO);

                gatePumpRealDataDTO.setPumpDataDTOList(pumpDataDTOList);
                gatePumpRealDataDTO.setStationDataDTO(stationDataDTO);
                gatePumpRealDataDTO.setStaSluiceGateDataDTOList(staSluiceGateDataDTOList);

                Class<?> clazz = stationDataDTO.getClass();
                // Maps a pump number (the first character of the tag) to that pump's raw rows;
                // these are turned into PumpDataDTOs after the row loop.
                Map<String, List<GatePumpStationDataDTO>> getPumpMap = Maps.newHashMap();

                // Selects the rows whose timestamp is the largest one strictly below the table's
                // maximum, that is, the second-newest snapshot; with timestamps 10:00, 10:05 and
                // 10:10 present, it returns every 10:05 row. The station code is spliced into the
                // table name as is.
                String sql = "select * from  [AutoDB].[dbo].[" + pumpStationCodeList.get(i) + "_ROWDATA] where timestamp =(select max(timestamp) from [AutoDB].[dbo].[" + pumpStationCodeList.get(i) + "_ROWDATA] where timestamp < (select max(timestamp ) from [AutoDB].[dbo].[" + pumpStationCodeList.get(i) + "_ROWDATA]))";
                logger.info("xxxsql数据为:{} ", sql);
                PreparedStatement ps = connection.prepareStatement(sql);

                ResultSet rs = ps.executeQuery();
                logger.info("rs数据为:{} ", rs);
                JSONObject originData = new JSONObject();
                boolean haveData = false;
                long stampTime = 0L;
                while (rs.next()) {
                    logger.info("timestamp为{}", rs.getString("TIMESTAMP"));
                    logger.info("value为{}", rs.getString("VALUE"));
                    String tagName = rs.getString("TAGNAME");
                    String time = rs.getString("TIMESTAMP");
                    String quality = rs.getString("QUALITY");
                    String tagValue = rs.getString("VALUE");

                    // Keeps the text before the first dot; a TIMESTAMP with no dot makes indexOf
                    // return -1 and substring throw, which is not caught and ends the whole call.
                    String timeStr = time.substring(0, time.indexOf("."));
                    try {
                        // On a parse failure stampTime keeps its previous value, which is 0 for
                        // the first row, so that row is judged by an earlier time.
                        stampTime = sdf.parse(timeStr).getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //首次只取30分钟以内的数据
                    Long compareTime = currentTime - stampTime;
                    Long thirtyMins = 1800000L;
                    //用站编号作为缓存的key
                    Long preTime = STATION_CODE_TIME_MAP.get(pumpStationCodeList.get(i));
                    // With no remembered time only the age rule applies; once a time is
                    // remembered, only strictly newer snapshots pass, so re-reading the same
                    // snapshot yields nothing. Since all rows share one timestamp, they pass or
                    // fail together.
                    if (preTime == null) {
                        if (compareTime > thirtyMins) {
                            continue;
                        } else {
                            if (!haveData) {
                                haveData = true;
                            }
                        }
                    } else {
                        if (stampTime > preTime) {
                            if (!haveData) {
                                haveData = true;
                            }
                        } else {
                            continue;
                        }
                    }

                    // The first character picks the pump, so a tag starting with 3 lands in group
                    // "3".
                    String pumpNumber = tagName.substring(0, 1);
                    // This one tag is copied into both the pump 1 and pump 2 groups as separate
                    // objects.
                    if (tagName.equals("12YC")) {
                        GatePumpStationDataDTO gatePumpStationDTO1 = new GatePumpStationDataDTO();
                        gatePumpStationDTO1.setTagName(tagName);
                        gatePumpStationDTO1.setTime(time);
                        gatePumpStationDTO1.setQuality(quality);
                        gatePumpStationDTO1.setTagValue(tagValue);
                        gatePumpStationDTO1.setPumpStationCode(pumpStationCodeList.get(i));

                        //第一台泵
                        if (getPumpMap.containsKey("1")) {
                            getPumpMap.get("1").add(gatePumpStationDTO1);
                        } else {
                            getPumpMap.put("1", Lists.newArrayList(gatePumpStationDTO1));
                        }

                        GatePumpStationDataDTO gatePumpStationDTO2 = new GatePumpStationDataDTO();
                        gatePumpStationDTO2.setTagName(tagName);
                        gatePumpStationDTO2.setTime(time);
                        gatePumpStationDTO2.setQuality(quality);
                        gatePumpStationDTO2.setTagValue(tagValue);
                        gatePumpStationDTO2.setPumpStationCode(pumpStationCodeList.get(i));

                        //第二台泵
                        if (getPumpMap.containsKey("2")) {
                            getPumpMap.get("2").add(gatePumpStationDTO2);
                        } else {
                            getPumpMap.put("2", Lists.newArrayList(gatePumpStationDTO2));
                        }
                    } else if (NumberUtil.isNumber(pumpNumber) && !tagName.substring(0, 2).equals("1W") && !tagName.substring(0, 2).equals("2W")) {
                        GatePumpStationDataDTO gatePumpStationDTO = new GatePumpStationDataDTO();
                        gatePumpStationDTO.setTagName(tagName);
                        gatePumpStationDTO.setTime(time);
                        gatePumpStationDTO.setQuality(quality);
                        gatePumpStationDTO.setTagValue(tagValue);
                        gatePumpStationDTO.setPumpStationCode(pumpStationCodeList.get(i));

                        if (getPumpMap.containsKey(pumpNumber)) {
                            getPumpMap.get(pumpNumber).add(gatePumpStationDTO);
                        } else {
                            getPumpMap.put(pumpNumber, Lists.newArrayList(gatePumpStationDTO));
                        }
                    } else {
                        //判断是站数据还是闸门数据
                        if (tagName.startsWith("ZM-") || tagName.equals("NHSW") || tagName.equals("WHSW")) {
                            String setMethodName = NewBzqStationTagEnum.getPropertyByCode(tagName);
                            logger.info("闸门数据-timestamp为{}", setMethodName);
                            if (setMethodName == null) {
                                continue;
                            }
                            // The mapped name must be a public method taking one String; if it is
                            // not, NoSuchMethodException aborts the pull for all stations.
                            Method m = StaSluiceGateDataDTO.class.getMethod(setMethodName, String.class);
                            m.invoke(staSluiceGateDataDTO, tagValue);
                        } else {
                            String setMethodName = NewBzqStationTagEnum.getPropertyByCode(tagName);
                            logger.info("闸数据-timestamp为{}", setMethodName);
                            if (setMethodName == null) {
                                continue;
                            }
                            Method m = clazz.getMethod(setMethodName, String.class);
                            m.invoke(stationDataDTO, tagValue);
                        }
                    }
                    // Pump rows reach here even when their tag is unmapped, so they always appear
                    // in the raw JSON, while unmapped gate and station rows never do.
                    originData.put(tagName, tagValue);
                }
                // Nothing is emitted or remembered for a station whose rows were all filtered out,
                // so it is tried again on the next call.
                if (haveData) {
                    //保存本次遍历最新的报文数据的时间戳
                    stationCodeTimeMap.put(pumpStationCodeList.get(i), stampTime);

                    //报文的时间戳转成LocalDateTime
                    LocalDateTime stampTimeLocal = LocalDateTime.ofInstant(Instant.ofEpochMilli(stampTime),
                            ZoneId.systemDefault());

                    //设置闸门数据
                    staSluiceGateDataDTO.setStationCode(pumpStationCodeList.get(i));
                    staSluiceGateDataDTO.setCollectTime(stampTimeLocal);
                    staSluiceGateDataDTO.setSluiceGateCode("1");
                    logger.info("staSluiceGateDataDTO为{}", staSluiceGateDataDTO);

                    //设置站数据
                    stationDataDTO.setCode(pumpStationCodeList.get(i));
                    stationDataDTO.setTime(stampTimeLocal);
                    stationDataDTO.setOriginData(originData.toJSONString());
                    logger.info("stationDataDTO为{}", stationDataDTO);

                    //设置泵数据-多台不确定
                    if (getPumpMap.size() != 0) {
                        // One PumpDataDTO is made per group in HashMap iteration order, so pump
                        // order in the output is not guaranteed to be sorted.
                        for (Map.Entry<String, List<GatePumpStationDataDTO>> entry : getPumpMap.entrySet()) {
                            //泵数据
                            PumpDataDTO pump = new PumpDataDTO();
                            pump.setTime(stampTimeLocal);
                            pump.setStationCode(pumpStationCodeList.get(i));
                            pump.setPumpId(entry.getKey());

                            Class<?> pumpClass = pump.getClass();
                            for (GatePumpStationDataDTO gatePumpStationDataDTO : entry.getValue()) {

                                // Pump rows whose tag the enum does not map are skipped here but
                                // still appear in originData.
                                String setMethodName = NewBzqStationTagEnum.getPropertyByCode(gatePumpStationDataDTO.getTagName());
                                if (setMethodName == null) {
                                    continue;
                                }
                                Method m = pumpClass.getMethod(setMethodName, String.class);
                                m.invoke(pump, gatePumpStationDataDTO.getTagValue());
                            }
                            logger.info("pump为{}", pump);
                            pumpDataDTOList.add(pump);
                        }
                    }

                    logger.info("gatePumpRealDataDTO为{}", gatePumpRealDataDTO);
                    gatePumpRealDataDTOS.add(gatePumpRealDataDTO);
                }
            }
            logger.info("gatePumpRealDataDTOS为{}", gatePumpRealDataDTOS);
            // All stations with new data go into this single message.
            String jsonString = JSONObject.toJSONString(gatePumpRealDataDTOS);
            MessageDataDTO message = new MessageDataDTO();
            message.setJsonData(jsonString);
            message.setDate(System.currentTimeMillis());
            message.setCode(MessageTypeEnum.GATE_PUMP_STATION_DATA.getCode());
            message.setType(MessageTypeEnum.GATE_PUMP_STATION_DATA.getType());
            result.add(message);
            STATION_CODE_TIME_MAP.putAll(stationCodeTimeMap);
            logger.info("闸泵站数据拉取成功");
        } catch (SQLException | NoSuchMethodException e) {
            logger.error("闸泵站数据拉取失败");
            logger.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.error(e.getMessage());
                }
            }
        }
        LocalDateTime time2 = LocalDateTime.now();
        logger.info("获取闸泵站数据结束: "+time2.toString());
        return result;
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;
    }
}
