/*
 * For each configured pump station code, reads the rows at the newest timestamp of that station's
 * _ROWDATA table. Only rows stamped within the last five minutes are kept, and each becomes a
 * GATE_PUMP_STATION_DATA message. Station codes come from a comma-separated property; an empty
 * property runs no queries and yields an empty list. Rows from every station are first gathered as
 * DTOs and only turned into messages after all queries finish. For that reason a SQLException
 * during the queries returns an empty list.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.GatePumpStationDataDTO;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import jakarta.annotation.Resource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

import javax.sql.DataSource;

import org.assertj.core.util.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * ClassName GatePumpStationDataServiceImpl
 * Description 获取闸泵站数据
 */
@Deprecated
public class GatePumpStationDataServiceImpl implements IPullDataService {

    private static Logger logger = LoggerFactory.getLogger(GatePumpStationDataServiceImpl.class);

    @Resource(name = "pumpStationSource")
    private DataSource dataSource;

    /**
     * Defaults to empty, which skips all queries.
     */
    @Value("${pumpstation.database-code:}")
    private String pumpStationCode;

    @Override
    public List<MessageDataDTO> pullData() {
        // 当前时间戳
        long currentTime = System.currentTimeMillis();
        // Parses timestamps in the server's default zone, to match them against currentTime.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        LocalDateTime time1 = LocalDateTime.now();
        logger.info("获取闸泵站数据开始: " + time1.toString());

        Connection connection = null;
        List<MessageDataDTO> result = Lists.newArrayList();

        // 获取泵站code
        List<String> pumpStationCodeList = Lists.newArrayList();
        // isEmpty covers both null and the empty string.
        if (!StringUtils.isEmpty(pumpStationCode)) {
            String[] pumpStationCodeArray = pumpStationCode.split(",");
            pumpStationCodeList = Lists.newArrayList(pumpStationCodeArray);
        }

        try {
            List<GatePumpStationDataDTO> gatePumpStationDataDTOS = Lists.newArrayList();
            connection = dataSource.getConnection();
            // 然后查询所有泵站对应的最大时间的数据
            for (int i = 0; i < pumpStationCodeList.size(); i++) {
                // 最终的sql数据为
                // select * from  [AutoDB].[dbo].[WX97_ROWDATA] where timestamp =(select max(timestamp) from [AutoDB].[dbo].[WX97_ROWDATA])
                String sql = "select * from  [AutoDB].[dbo].[" + pumpStationCodeList.get(i) + "_ROWDATA]" + " where timestamp =(select max(timestamp) from [AutoDB].[dbo].[" + pumpStationCodeList.get(i) + "_ROWDATA])";
                // The table name is joined from the code, so each code must match a table prefix
                // exactly; the subquery limits the rows to those sharing the table's newest
                // timestamp.
                PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String tagName = rs.getString("TAGNAME");
                    String time = rs.getString("TIMESTAMP");
                    String quality = rs.getString("QUALITY");
                    String tagValue = rs.getString("VALUE");
                    // Drops the fractional part; a null time throws NullPointerException, and a
                    // time without "." makes substring throw StringIndexOutOfBoundsException, and
                    // neither is caught by the SQLException handler.
                    String timeStr = time.substring(0, time.indexOf("."));
                    long stampTime = 0L;
                    try {
                        // If parsing fails, stampTime stays 0, so the age equals the whole current
                        // epoch time and the row is skipped.
                        stampTime = sdf.parse(timeStr).getTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 只保留五分钟内的数据
                    Long compareTime = currentTime - stampTime;
                    Long fiveMins = 5 * 60 * 1000L;
                    // With currentTime at 12:10:00 and a stamp of 12:04:59, the age is 301000 ms,
                    // above 300000, so the row is skipped; stamps in the future give a negative
                    // age and are kept.
                    if (compareTime > fiveMins) {
                        continue;
                    }
                    GatePumpStationDataDTO gatePumpStationDTO = new GatePumpStationDataDTO();
                    gatePumpStationDTO.setTagName(tagName);
                    gatePumpStationDTO.setTime(time);
                    gatePumpStationDTO.setQuality(quality);
                    gatePumpStationDTO.setTagValue(tagValue);
                    gatePumpStationDTO.setPumpStationCode(pumpStationCodeList.get(i));
                    gatePumpStationDataDTOS.add(gatePumpStationDTO);
                }
            }
            // Conversion starts only after every station has been queried.
            for (GatePumpStationDataDTO gatePumpStationDataDTO : gatePumpStationDataDTOS) {
                String jsonString = JSONObject.toJSONString(gatePumpStationDataDTO);
                MessageDataDTO message = new MessageDataDTO();
                message.setJsonData(jsonString);
                message.setDate(System.currentTimeMillis());
                message.setCode(MessageTypeEnum.GATE_PUMP_STATION_DATA.getCode());
                message.setType(MessageTypeEnum.GATE_PUMP_STATION_DATA.getType());
                result.add(message);
            }
            logger.info("闸泵站数据拉取成功");
            connection.close();
        } catch (SQLException e) {
            logger.error("闸泵站数据拉取失败");
            logger.error(e.getMessage());
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e.getMessage());
                }
            }
            // The early return skips the end-of-pull log.
            return result;
        }

        LocalDateTime time2 = LocalDateTime.now();
        logger.info("获取闸泵站数据结束: " + time2.toString());
        return result;
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        // No hourly pull; returns null.
        return null;
    }
}
