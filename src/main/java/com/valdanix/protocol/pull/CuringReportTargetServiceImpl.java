/*
 * Fetches the report supervision detail from the city patrol service using the area pull service's
 * token. Each item in the reply's data list becomes a CURING_REPORT_TARGET message. It makes a
 * single request with no retry, and an empty reply gives an empty list.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.CuringReportTargetDTO;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.ResultCuringReportTargetDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.protocol.util.HttpUtils;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * @Describtion 养护报送项服务
 **/
@Service("curingReportTarget")
@Slf4j
public class CuringReportTargetServiceImpl implements IPullDataService {

    @Autowired
    private RedisTemplate redisTemplate;
    @Value("${cityPatrolUrl.url}")
    private String  cityUrl;
    @Resource
    private PullAreaServiceImpl pullAreaService;

    @Override
    public List<MessageDataDTO> pullData() {
        String url = cityUrl+"/report/supervise/detail.do";
        // One GET with no retry, so a single empty reply means no messages for this round.
        String result = HttpUtils.sendGet(url,pullAreaService.getToken());
        // A null or empty body skips parsing and falls through to the empty list at the end.
        if(!Strings.isNullOrEmpty(result)){
            ResultCuringReportTargetDTO resultDTO = JSONObject.parseObject(result,ResultCuringReportTargetDTO.class);
            // One CURING_REPORT_TARGET message per item in the reply's data list; a reply without
            // data gives none.
            List<CuringReportTargetDTO> curingReportTargetDTOList = Optional.ofNullable(resultDTO.getData()).orElse(Lists.newArrayList());
            List<MessageDataDTO> messageList = Lists.newArrayList();
            for(CuringReportTargetDTO curingReportTargetDTO :curingReportTargetDTOList){
                MessageDataDTO realMessage = new MessageDataDTO();
                realMessage.setType(MessageTypeEnum.CURING_REPORT_TARGET.getType());
                realMessage.setCode(MessageTypeEnum.CURING_REPORT_TARGET.getCode());
                realMessage.setDate(System.currentTimeMillis());
                realMessage.setJsonData(JSONObject.toJSONString(curingReportTargetDTO));
                messageList.add(realMessage);
            }
            log.info("养护报送项信息获取成功：获取数据长度为："+messageList.size());
            return messageList;
        }
        log.info("区域下拉信息获取数据长度为零");
        // Returns a new empty list rather than null, so callers can iterate over the result
        // without checking.
        return Lists.newArrayList();
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;
    }
}
