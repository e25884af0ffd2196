/*
 * Reads every row of SYS_Point from the flux data source and emits one FLUX_STATION message per
 * station, carrying code, name and coordinates rounded to four decimals. One JDBC connection is
 * opened per call. A SQLException is logged, not thrown, so the caller gets the messages built
 * from rows read before the failure, or an empty list.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.FluxStationDTO;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import jakarta.annotation.Resource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.assertj.core.util.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 获取流量监测站数据
 */
@Service("fluxStation")
public class FluxStationServiceImpl implements IPullDataService {

    private static Logger logger = LoggerFactory.getLogger(FluxStationServiceImpl.class);

    @Resource(name = "fluxDataSource")
    private DataSource dataSource;

    @Override
    public List<MessageDataDTO> pullData() {
        Connection connection = null;
        List<MessageDataDTO> result = Lists.newArrayList();
        try {
            connection = dataSource.getConnection();
            // There is no filter, so each call returns the full station list.
            PreparedStatement ps = connection.prepareStatement("SELECT PointCode, PointName, XX, YY FROM SYS_Point");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String pointCode = rs.getString("PointCode");
                String pointName = rs.getString("PointName");
                BigDecimal xx = rs.getBigDecimal("XX");
                BigDecimal yy = rs.getBigDecimal("YY");
                FluxStationDTO fluxStation = new FluxStationDTO();
                fluxStation.setCode(pointCode);
                fluxStation.setName(pointName);
                // Coordinates are rounded half up to four decimals before conversion, e.g.
                // 120.123456 becomes 120.1235; a null column stays null.
                fluxStation.setXx(xx == null ? null : xx.setScale(4, RoundingMode.HALF_UP).doubleValue());
                fluxStation.setYy(yy == null ? null : yy.setScale(4, RoundingMode.HALF_UP).doubleValue());
                String json = JSONObject.toJSONString(fluxStation);
                MessageDataDTO message = new MessageDataDTO();
                message.setJsonData(json);
                message.setDate(System.currentTimeMillis());
                message.setCode(MessageTypeEnum.FLUX_STATION.getCode());
                message.setType(MessageTypeEnum.FLUX_STATION.getType());
                result.add(message);
            }
            // Closes on the success path; the catch block closes on failure.
            connection.close();
        } catch (SQLException e) {
            // The error is swallowed, and the partly filled list below is still returned.
            logger.error(e.getMessage());
            if(connection != null){
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e.getMessage());
                }
            }
        }
        return result;
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        // No hourly pull; returns null.
        return null;
    }
}
