/*
 * Fetches inspection targets from the city patrol platform over HTTP and turns each returned
 * record into a MessageDataDTO of type INSPECTION_TARGET. pullData appends a fixed path to the
 * configured base URL and sends a GET that carries a token obtained from PullAreaServiceImpl. It
 * parses the body into ResultInspectionTargetDTO and wraps each item of its data list.
 * pullDataHour does no work.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.PullInspectionTargetDTO;
import com.valdanix.dts.common.dto.ResultInspectionTargetDTO;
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
@Service("inspectionTarget")
public class PullInspectionTargetServiceImpl implements IPullDataService {

    @Resource
    private PullAreaServiceImpl pullAreaService;

    @Value("${cityPatrolUrl.url}")
    private String cityUrl ;

    @Override
    public List<MessageDataDTO> pullData() {
        String url = this.cityUrl+ "/inspection/searchInsTargets.do";
        String result="";
        int i = 1;
        // Up to three attempts: i goes 1→2, 2→3 and 3→4 before each call, so the loop stops after
        // the third try or as soon as a non-empty body arrives, and a fresh token is requested on
        // every attempt.
        while (Strings.isNullOrEmpty(result) && i<=3) {
            try{
                i++;
                log.info("打印url=============="+url);
                result = HttpUtils.sendGet(url,pullAreaService.getToken());
            }catch (Exception e){
                log.info("获取巡检对象信息失败第：" + i + "次", e);
            }
        }

        log.info("巡检对象信息获取成功："+ new DateTime().toString());
        // An empty body after all attempts falls through to a new empty list, not null.
        if(!Strings.isNullOrEmpty(result)){
            ResultInspectionTargetDTO resultDTO = JSONObject.parseObject(result, ResultInspectionTargetDTO.class);

            List<PullInspectionTargetDTO> pullInspectionTargetDTOList = Optional.ofNullable(resultDTO.getData()).orElse(Lists.newArrayList());
            List<MessageDataDTO> messageList = Lists.newArrayList();
            for (PullInspectionTargetDTO pullInspectionTargetDTO : pullInspectionTargetDTOList) {
                MessageDataDTO realMessage = new MessageDataDTO();
                realMessage.setType(MessageTypeEnum.INSPECTION_TARGET.getType());
                realMessage.setCode(MessageTypeEnum.INSPECTION_TARGET.getCode());
                realMessage.setDate(System.currentTimeMillis());
                // Each record is serialized on its own, so one message carries exactly one
                // inspection target, stamped with the wall-clock time at which it was built.
                realMessage.setJsonData(JSONObject.toJSONString(pullInspectionTargetDTO));
                messageList.add(realMessage);
            }
            log.info("巡检目标信息获取成功："+ "获取数据长度为：" + messageList.size());
            return messageList;
        }
        log.info("巡检目标信息获取数据长度为零");
        return Lists.newArrayList();
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        // The hourly pull returns null rather than an empty list.
        return null;
    }
}
