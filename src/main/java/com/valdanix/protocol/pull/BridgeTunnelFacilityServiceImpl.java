/*
 * Pulls bridge and tunnel facilities from a database and, for each one, fetches its equipment list
 * and the last five minutes of each equipment's readings from two HTTP endpoints. It returns one
 * BRIDGE_TUNNEL message per facility that has equipment. Each facility row builds a nested DTO,
 * and the two HTTP stages fill its equipment list and data map in place before it is serialized to
 * JSON. Both HTTP calls send the configured token in a JSON body. A failed call for one facility
 * or one equipment is logged and skipped, while a database error ends the pull early and returns
 * the messages built so far.
 */
package com.valdanix.protocol.pull;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.BridgeTunnelEquipmentDTO;
import com.valdanix.dts.common.dto.BridgeTunnelFacilityDTO;
import com.valdanix.dts.common.dto.BridgeTunnelFacilityEquipmentDTO;
import com.valdanix.dts.common.dto.BridgeTunnelRealtimeData;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import jakarta.annotation.Resource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("bridgeTunnelFacilityService")
public class BridgeTunnelFacilityServiceImpl implements IPullDataService {

    private static Logger logger = LoggerFactory.getLogger(BridgeTunnelFacilityServiceImpl.class);

    @Resource(name = "dataSourceForBridgeTunnel")
    private DataSource dataSource;

    @Value("${bridgeTunnel.facilityEquipmentUrl}")
    private String facilityEquipmentUrl;

    @Value("${bridgeTunnel.facilityEquipmentDataUrl}")
    private String facilityEquipmentDataUrl;

    @Value("${bridgeTunnel.token}")
    private String token;

    /**
     * Shared formatter that produces the starttime and endtime strings sent to the data endpoint.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public List<MessageDataDTO> pullData() {
        logger.info("开始获取桥隧设施和设备数据");
        long startTime = new Date().getTime();

        // The window is fixed once per pull: it ends now and starts 300000 ms (five minutes)
        // earlier, so every equipment of every facility is asked for the same span.
        long queryEndTime = new Date().getTime();
        long queryStartTime = queryEndTime - 300000;

        Connection connection = null;
        // Gains one message per facility as rows are read; on a database error it is returned
        // holding whatever was added by then.
        List<MessageDataDTO> msgList = Lists.newArrayList();

        try {
            connection = dataSource.getConnection();

            PreparedStatement ps = connection.prepareStatement("SELECT ID, NAME, UUID FROM BASIC_BRIDGE_TUNNEL");

            ResultSet rs = ps.executeQuery();


            while (rs.next()) {
                String id = rs.getString("ID");
                String name = rs.getString("NAME");

                String uuid = rs.getString("UUID");

                BridgeTunnelFacilityEquipmentDTO dto = new BridgeTunnelFacilityEquipmentDTO();
                List<BridgeTunnelEquipmentDTO> equipments = new ArrayList<>();
                // Keyed by equipment UUID; equipment whose data call fails or returns an empty
                // list gets no entry.
                Map<String, List<BridgeTunnelRealtimeData>> dataMap = new HashMap<>();

                BridgeTunnelFacilityDTO facility = new BridgeTunnelFacilityDTO();
                // The DTO holds the same list and map objects that the HTTP stages below fill, so
                // nothing has to be set again before serialization.
                dto.setFacility(facility);
                dto.setEquipments(equipments);
                dto.setDataMap(dataMap);
                facility.setId(id);
                facility.setName(name);
                facility.setFacilityUuid(uuid);

                // Catches any parsing or conversion error here so that one facility's bad reply
                // does not stop the loop over the remaining rows.
                try {
                    String result = "";
                    int retryNumber = 1;
                    // Up to three attempts while the reply is empty; retryNumber is raised before
                    // the post, so failing attempts log 2, 3 and 4, and the loop stops once it
                    // passes 3.
                    while (Strings.isNullOrEmpty(result) && retryNumber <= 3) {
                        try {
                            Map<String, Object> body = new HashMap<>();
                            body.put("token", token);
                            body.put("facilityUuid", uuid);

                            retryNumber++;
                            result = HttpUtil.post(facilityEquipmentUrl, JSONObject.toJSONString(body), 10000);
                        } catch (Exception e) {
                            logger.error("请求桥隧接口失败第：" + retryNumber + "次", e);
                        }
                    }

                    // After three empty replies the result is still empty; the null check lets
                    // that case, like any errcode other than 0, leave the equipment list empty.
                    JSONObject obj = JSONObject.parseObject(result);
                    if (obj != null && obj.getInteger("errcode") == 0) {
                        JSONArray equipmentJSON = obj.getJSONArray("data");

                        if (equipmentJSON.size() > 0) {
                            List<BridgeTunnelEquipmentDTO> equipmentTmpList = equipmentJSON.toJavaList(BridgeTunnelEquipmentDTO.class);

                            equipments.addAll(equipmentTmpList);
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }


                // A facility with no equipment produces no message at all.
                if (!CollectionUtils.isEmpty(equipments)) {
                    for (BridgeTunnelEquipmentDTO equipment : equipments) {
                        try {
                            Map<String, Object> body = new HashMap<>();
                            body.put("token", token);
                            body.put("equipmentUuid", equipment.getEquipmentUuid());
                            body.put("starttime", sdf.format(new Date(queryStartTime)));
                            body.put("endtime", sdf.format(new Date(queryEndTime)));

                            // Each data call gets one attempt with a 20-second timeout, twice the
                            // equipment call's 10 seconds; a failure only leaves that equipment
                            // out of dataMap.
                            String result = HttpUtil.post(facilityEquipmentDataUrl, JSONObject.toJSONString(body), 20000);

                            JSONObject obj = JSONObject.parseObject(result);
                            if (obj != null && obj.getInteger("errcode") == 0) {
                                JSONArray dataJSON = obj.getJSONArray("data");

                                if (dataJSON.size() > 0) {
                                    List<BridgeTunnelRealtimeData> dataTmpList = dataJSON.toJavaList(BridgeTunnelRealtimeData.class);

                                    dataMap.put(equipment.getEquipmentUuid(), dataTmpList);
                                }
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    logger.info("[" + dto.getFacility().getName() + "]桥隧，同步设备数量：" + dto.getEquipments().size());

                    MessageDataDTO message = new MessageDataDTO();
                    // The whole nested DTO, including the equipment list and the per-equipment
                    // readings, travels as the message's JSON payload.
                    message.setJsonData(JSONObject.toJSONString(dto));
                    message.setDate(System.currentTimeMillis());
                    message.setCode(MessageTypeEnum.BRIDGE_TUNNEL.getCode());
                    message.setType(MessageTypeEnum.BRIDGE_TUNNEL.getType());

                    msgList.add(message);
                }
            }

            // Closed here only on the normal path; the catch below closes it when a SQL error is
            // thrown.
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
            // A SQL error returns early, so the timing log below is written only after a full pass
            // over the rows.
            return msgList;
        }

        logger.info("结束获取桥隧设施和设备数据, 耗时" + (new Date().getTime() - startTime) + "ms");

        return msgList;
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;
    }
}
