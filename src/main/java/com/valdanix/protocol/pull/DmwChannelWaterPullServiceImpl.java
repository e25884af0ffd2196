/*
 * Reads the newest channel water row from a dedicated database and returns it as a single
 * PULL_DMW_REAL message. getRealData runs the query and copies the columns into a DTO,
 * getRealDataMsg wraps that DTO in a message, and pullData puts the message in a list. A query
 * failure is logged and still yields a message, built from a DTO with nothing set.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.DmwChannelWaterDataDTO;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import jakarta.annotation.Resource;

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
 * @Describtion 渠道水数据拉取
 **/
@Service("dmwChannelWater")
public class DmwChannelWaterPullServiceImpl implements IPullDataService {
    private static Logger logger = LoggerFactory.getLogger(DmwChannelWaterPullServiceImpl.class);

    /**
     * Named datasource; getRealData opens one connection from it per call and closes it before
     * returning.
     */
    @Resource(name = "dataSourceForDmw")
    private DataSource dataSource;


    @Override
    public List<MessageDataDTO> pullData() {
        List<MessageDataDTO> resultList = Lists.newArrayList();
        // getRealDataMsg never returns null, so exactly one message is always returned, even
        // when the query failed.
        MessageDataDTO pullRealDataMsg= this.getRealDataMsg();
        if (pullRealDataMsg != null) {
            resultList.add(pullRealDataMsg);
        }
        return resultList;
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;
    }


    /**
     * Wraps the latest reading as one PULL_DMW_REAL message.
     */
    private MessageDataDTO getRealDataMsg() {
        DmwChannelWaterDataDTO datas = this.getRealData();
        MessageDataDTO siteMessage = new MessageDataDTO();
        siteMessage.setType(MessageTypeEnum.PULL_DMW_REAL.getType());
        siteMessage.setCode(MessageTypeEnum.PULL_DMW_REAL.getCode());
        siteMessage.setDate(System.currentTimeMillis());
        siteMessage.setJsonData(JSONObject.toJSONString(datas));
        return siteMessage;
    }


    /**
     * 查询按时间排序的最新一条记录
     */
    private DmwChannelWaterDataDTO getRealData() {
        // Created before the query so that a missing row or a SQL error still returns an object,
        // never null; fields that were not read stay unset.
        DmwChannelWaterDataDTO dto = new DmwChannelWaterDataDTO();
        Connection connection = null;
        try {
            connection = dataSource.getConnection();

            // TOP 1 ordered by DT descending returns at most the single latest row, so the loop
            // below runs zero or one time.
            PreparedStatement ps = connection.prepareStatement("SELECT TOP 1 ID, DT, YSLL, YSZD, CDZD, JYYW1, JYYW2, JYLL1, JYLL2 FROM dbo.Data order by DT desc");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Every column is read as a string, whatever its type in the table, and copied as
                // is.
                dto.setDt(rs.getString("DT"));
                dto.setCdzd(rs.getString("CDZD"));
                dto.setJyll1(rs.getString("JYLL1"));
                dto.setJyll2(rs.getString("JYLL2"));
                dto.setJyyw1(rs.getString("JYYW1"));
                dto.setJyyw2(rs.getString("JYYW2"));
                dto.setYsll(rs.getString("YSLL"));
                dto.setYszd(rs.getString("YSZD"));
            }

            connection.close();
        } catch (SQLException e) {
            logger.error(e.getMessage(),e);

            // Closes the connection on the error path too, and logs rather than throws if that
            // close itself fails.
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e1) {
                    logger.error(e1.getMessage(),e1);
                }
            }
        }
        return dto;
    }
}
