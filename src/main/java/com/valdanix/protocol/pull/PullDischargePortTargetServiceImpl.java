/*
 * Pulls discharge outlets around one fixed point from the city patrol service and emits one
 * DISCHARGE_PORT_TARGET message per outlet found in allList. The request carries a token from
 * PullAreaServiceImpl.getToken and is retried up to three times, the same way as the area pull.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.PullDischargePortTargetDTO;
import com.valdanix.dts.common.dto.ResultDischargePortTargetDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.protocol.util.HttpUtils;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("dischargePortTarget")
@Slf4j
public class PullDischargePortTargetServiceImpl implements IPullDataService {

    @Resource
    private PullAreaServiceImpl pullAreaService;

    @Value("${cityPatrolUrl.url}")
    private String cityUrl;

    @Override
    public List<MessageDataDTO> pullData() {
        // The radius, coordinates and an empty river segment are fixed in the URL, so every call
        // queries the same area.
        String url = cityUrl + "/outfall/searchAround.do?aroundDis=5000&longitude=120.205394&latitude=30.193201&riverSegmentId=";
        String result = "";
        int i = 1;
        while (Strings.isNullOrEmpty(result) && i <= 3) {
            try {
                i += 1;
                log.info("打印url==============" + url);
                // A new token is fetched on each attempt, and getToken may itself try three
                // logins, so the worst case is nine logins for three fetch attempts.
                result = HttpUtils.sendGet(url, pullAreaService.getToken());

            } catch (Exception e) {
                log.info("获取排口信息失败第：" + i + "次", e);
            }
        }
        log.info("排口信息获取成功：" + new DateTime().toString());
        log.info("排口信息:"+result);
        if (!Strings.isNullOrEmpty(result)) {
            ResultDischargePortTargetDTO resultDTO = JSONObject.parseObject(result, ResultDischargePortTargetDTO.class);
            // Only allList from the response is turned into messages.
            List<PullDischargePortTargetDTO> portTargetDTOS = Optional.ofNullable(resultDTO.getAllList()).orElse(Lists.newArrayList());
            List<MessageDataDTO> messageList = Lists.newArrayList();
            for (PullDischargePortTargetDTO portTargetDTO : portTargetDTOS) {
                MessageDataDTO realMessage = new MessageDataDTO();
                realMessage.setType(MessageTypeEnum.DISCHARGE_PORT_TARGET.getType());
                realMessage.setCode(MessageTypeEnum.DISCHARGE_PORT_TARGET.getCode());
                realMessage.setDate(System.currentTimeMillis());
                realMessage.setJsonData(JSONObject.toJSONString(portTargetDTO));
                messageList.add(realMessage);
            }
            log.info("排口目标信息获取成功：获取数据长度为：" + messageList.size());
            return messageList;
        } else {
            log.info("排口目标信息获取数据长度为零");
            // Failure after all attempts yields an empty list, not null.
            return Lists.newArrayList();
        }
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;
    }
}
