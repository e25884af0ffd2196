/*
 * Fetches inspection items from the city patrol service and wraps each one as an INSPECTION_ITEM
 * message for the pull-data framework. pullData builds the URL from the configured base and
 * requests it with a token from PullAreaServiceImpl, making up to three attempts. It parses the
 * body into ResultInspectionDTO and serialises each list entry as the JSON payload of its own
 * MessageDataDTO. An empty body or an absent list yields an empty list.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.PullInspectionItemDTO;
import com.valdanix.dts.common.dto.ResultInspectionDTO;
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

@Slf4j
@Service("inspectionItem")
public class InspectionItemServiceImpl  implements IPullDataService {
    @Resource
    private PullAreaServiceImpl pullAreaService;

    @Value("${cityPatrolUrl.url}")
    private String cityUrl;

    @Override
    public List<MessageDataDTO> pullData() {
        String url = cityUrl+"/inspection/searchItems.do";
        String result = "";
        int i=1;
        // The loop runs with i at 1, 2 and 3, so there are at most three attempts. It stops at the
        // first non-empty body, and each exception is logged and swallowed so the next attempt
        // still runs.
        while (Strings.isNullOrEmpty(result)&&i<=3){
            try{
                i++;
                log.info("打印url=============="+url);
                // A token is requested from pullAreaService on every attempt, not once before the
                // loop.
                result = HttpUtils.sendGet(url, pullAreaService.getToken());
            }catch (Exception e){
                log.info("获取区域信息失败第："+i+"次",e);
            }
        }
        log.info("区域下拉信息获取成功：" + new DateTime().toString());
        if(!Strings.isNullOrEmpty(result)){
            ResultInspectionDTO resultDTO = JSONObject.parseObject(result, ResultInspectionDTO.class);

            // A missing list is treated as empty, so the loop adds nothing and an empty list is
            // returned.
            List<PullInspectionItemDTO> pullInspectionItemDTOList = Optional.ofNullable(resultDTO.getList()).orElse(Lists.newArrayList());
            List<MessageDataDTO> messageList = Lists.newArrayList();
            for(PullInspectionItemDTO pullInspectionItemDTO:pullInspectionItemDTOList){
                MessageDataDTO realMessage = new MessageDataDTO();
                realMessage.setType(MessageTypeEnum.INSPECTION_ITEM.getType());
                realMessage.setCode(MessageTypeEnum.INSPECTION_ITEM.getCode());
                // Each message gets its own currentTimeMillis stamp, so timestamps within one pull
                // may differ slightly.
                realMessage.setDate(System.currentTimeMillis());
                realMessage.setJsonData(JSONObject.toJSONString(pullInspectionItemDTO));
                messageList.add(realMessage);
            }

            log.info("巡检项信息获取成功：获取数据长度为：" + messageList.size());
            return messageList;
        }
        log.info("巡检项信息获取数据长度为零");
        return Lists.newArrayList();
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;

    }
}
