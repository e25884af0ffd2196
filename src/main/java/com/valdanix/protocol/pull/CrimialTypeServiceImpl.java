/*
 * Queries the city patrol service's case-type search once for each case type 0, 1 and 2 and turns
 * every returned type into a message. The results for all three types are gathered into one list.
 * Each request carries the token from the area pull service and is retried up to three times while
 * the reply is empty.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.CrimialTypeDTO;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.ResultDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.protocol.util.HttpUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * @Describtion 河道问题类别违法类型拉取服务
 **/
@Service("crimialType")
@Slf4j
public class CrimialTypeServiceImpl implements IPullDataService {

    @Autowired
    private RedisTemplate redisTemplate;
    @Resource
    private PullAreaServiceImpl pullAreaService;
    @Value("${cityPatrolUrl.url}")
    private String  cityUrl;

    @Override
    public List<MessageDataDTO> pullData() {
        // The caseType values to request, asked in this order.
        List<Integer> typeList = new ArrayList<>();
        typeList.add(0);
        typeList.add(1);
        typeList.add(2);
        List<MessageDataDTO> messageList = Lists.newArrayList();
        // Messages from all types collect in one list, so type 0's entries come first, then type
        // 1's, then type 2's.
        for(Integer t : typeList){
            String url =cityUrl+ "/case/searchType.do";
            String result = "";
            int i = 1;
            // At most three attempts per type; i is raised before the call, so failures log 2, 3
            // and 4, and getToken is called again on every attempt.
            while (Strings.isNullOrEmpty(result) && i <= 3) {
                try {
                    i++;
                    log.info("打印url=============="+url+"?caseType="+t);
                    result = HttpUtils.sendGet(url+"?caseType="+t,pullAreaService.getToken());
                } catch (Exception e) {
                    log.info("河道问题类别违法类型信息失败第：" + i + "次",e);
                }
            }
            log.info("河道问题类别违法类型信息获取成功：" + new DateTime().toString());
            // A type whose three attempts all came back empty adds no messages, and the loop moves
            // on to the next type.
            if(!Strings.isNullOrEmpty(result)){
                ResultDTO resultDTO = JSONObject.parseObject(result,ResultDTO.class);
                // Each returned type becomes its own CRIMIAL_TYPE message; a reply without a list
                // adds none, and the remaining types are still asked.
                List<CrimialTypeDTO> crimialTypeDTOList = Optional.ofNullable(resultDTO.getList()).orElse(Lists.newArrayList());
                for(CrimialTypeDTO crimialTypeDTO :crimialTypeDTOList){
                    MessageDataDTO realMessage = new MessageDataDTO();
                    realMessage.setType(MessageTypeEnum.CRIMIAL_TYPE.getType());
                    realMessage.setCode(MessageTypeEnum.CRIMIAL_TYPE.getCode());
                    realMessage.setDate(System.currentTimeMillis());
                    realMessage.setJsonData(JSONObject.toJSONString(crimialTypeDTO));
                    messageList.add(realMessage);
                }
            }
        }

        log.info("河道问题类别违法类型获取成功：获取数据长度为："+messageList.size());
        return messageList;
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;
    }
}
