/*
 * Fetches the code lists for ten fixed dictionary types from the city patrol service and emits one
 * PROBLEM_SOURCE message per entry. Each type is a separate GET to searchTypes.do carrying a token
 * from PullAreaServiceImpl.getToken. The results of all types are concatenated in the order of the
 * type list.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.ProblemSourceDTO;
import com.valdanix.dts.common.dto.ResultProblemDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.protocol.util.HttpUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("problemSource")
@Slf4j
public class ProblemSourceServiceImpl implements IPullDataService {

    @Value("${cityPatrolUrl.url}")
    private String cityUrl;

    /**
     * Used only for getToken, which performs a fresh login on every call.
     */
    @Resource
    private PullAreaServiceImpl pullAreaService;

    @Override
    public List<MessageDataDTO> pullData() {
        List<String> typeList = new ArrayList<>();
        typeList.add("questionSource");
        typeList.add("SARiverfacQuestype");
        typeList.add("SARiverfacMeasure");
        typeList.add("SARiverbankfacSlowQues");
        typeList.add("SAHistoricalProtectLV");
        typeList.add("SAHistoricalProtectST");
        typeList.add("riverPhotoActivityType");
        typeList.add("SARiverfacQuestype4");
        typeList.add("SARiverfacQuestype5");
        typeList.add("SARiverfacQuestype6");

        String url = cityUrl + "/base/searchTypes.do";
        List<MessageDataDTO> messageList = Lists.newArrayList();
        for (String type : typeList) {
            Map<String, Object> params = new HashMap<>();
            params.put("types", type);
            // A new login happens for each of the ten types, so a full pull makes at least ten
            // login requests; there is no retry here, and a type whose response is null or empty
            // adds no messages.
            String result = HttpUtils.sendGet(url, pullAreaService.getToken(), params);
            log.info("问题来源信息获取成功：" + new DateTime().toString());
            if (!Strings.isNullOrEmpty(result)) {
                ResultProblemDTO resultProblemDTO = JSONObject.parseObject(result, ResultProblemDTO.class);
                List<ProblemSourceDTO> problemSourceDTOList = Optional.ofNullable(resultProblemDTO.getList()).orElse(Lists.newArrayList());
                for (ProblemSourceDTO problemSourceDTO : problemSourceDTOList) {
                    MessageDataDTO realMessage = new MessageDataDTO();
                    realMessage.setType(MessageTypeEnum.PROBLEM_SOURCE.getType());
                    realMessage.setCode(MessageTypeEnum.PROBLEM_SOURCE.getCode());
                    realMessage.setDate(System.currentTimeMillis());
                    // Each entry is serialized on its own, so a response with n entries yields n
                    // messages.
                    realMessage.setJsonData(JSONObject.toJSONString(problemSourceDTO));
                    messageList.add(realMessage);
                }
            }
        }
        log.info("问题来源信息获取数据长度为：" + messageList.size());
        return messageList;
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;
    }
}
