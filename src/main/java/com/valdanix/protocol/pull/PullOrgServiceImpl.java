/*
 * Pulls organization dropdown entries from the city patrol platform for five department types and
 * converts each entry into a MessageDataDTO. pullData loops over the type codes "1" to "5" and
 * sends one GET per code to the same endpoint, with value=deptType and the type as query
 * parameters plus a token from PullAreaServiceImpl. Each response is parsed into ResultOrgDTO, and
 * every entry in its list becomes a message whose type and code depend on the department type that
 * produced it. All five results are gathered into one list.
 */
package com.valdanix.protocol.pull;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.PullOrgValueDTO;
import com.valdanix.dts.common.dto.ResultOrgDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.protocol.util.HttpUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 组织机构（单位名称对应下拉）
 */
@Slf4j
@Service("pullOrg")
public class PullOrgServiceImpl implements IPullDataService {

    @Autowired
    private RedisTemplate redisTemplate;
    @Resource
    private PullAreaServiceImpl pullAreaService;
    @Value("${cityPatrolUrl.url}")
    private String cityUrl ;

    @Override
    public List<MessageDataDTO> pullData() {
        // The order of these codes fixes the order of the requests and therefore the order of
        // messages in the returned list.
        List<String> typeList = new ArrayList<>();
        typeList.add("1");
        typeList.add("2");
        typeList.add("3");
        typeList.add("4");
        typeList.add("5");

        List<MessageDataDTO> messageList = Lists.newArrayList();
        for (String s : typeList){
            String url = this.cityUrl+ "/bsp/searchOrgSelectXihu.do";
            log.info("打印市平台单位路径"+url+"?value=deptType"+"&type="+s);

            Map<String,Object> params = new HashMap<>();
            params.put("value","deptType");
            params.put("type",s);
            // There is no retry loop here: each department type gets a single request, and its
            // token is fetched again for every type.
            String result = HttpUtils.sendGet(url,pullAreaService.getToken(),params);

            log.info("单位下拉信息获取成功："+ new DateTime().toString());
            // An empty body, or an empty or missing list, skips this type and moves on to the
            // next, so one type that yields nothing does not stop the others.
            if(!Strings.isNullOrEmpty(result)){
                ResultOrgDTO resultOrgDTO = JSONObject.parseObject(result, ResultOrgDTO.class);
                List<PullOrgValueDTO> pullOrgDTOList = resultOrgDTO.getList();
                if(!CollectionUtils.isEmpty(pullOrgDTOList)){
                    for(PullOrgValueDTO pullOrgValueDTO : pullOrgDTOList){
                        MessageDataDTO realMessage = new MessageDataDTO();
                        // The list above holds only "1" to "5", so every message gets a type; "3"
                        // and "4" both map to PULL_ORG_THIRD, so entries from those two types
                        // share one message type and code.
                        if("1".equals(s)){
                            realMessage.setType(MessageTypeEnum.PULL_ORG_ONE.getType());
                            realMessage.setCode(MessageTypeEnum.PULL_ORG_ONE.getCode());
                        }else if("2".equals(s)){
                            realMessage.setType(MessageTypeEnum.PULL_ORG_SEC.getType());
                            realMessage.setCode(MessageTypeEnum.PULL_ORG_SEC.getCode());
                        }else if("3".equals(s)){
                            realMessage.setType(MessageTypeEnum.PULL_ORG_THIRD.getType());
                            realMessage.setCode(MessageTypeEnum.PULL_ORG_THIRD.getCode());
                        }else if("4".equals(s)){
                            realMessage.setType(MessageTypeEnum.PULL_ORG_THIRD.getType());
                            realMessage.setCode(MessageTypeEnum.PULL_ORG_THIRD.getCode());
                        }else if("5".equals(s)){
                            realMessage.setType(MessageTypeEnum.PULL_ORG_FIVE.getType());
                            realMessage.setCode(MessageTypeEnum.PULL_ORG_FIVE.getCode());
                        }
                        // The timestamp is taken per message, so entries in one batch can carry
                        // slightly different dates.
                        realMessage.setDate(System.currentTimeMillis());
                        realMessage.setJsonData(JSONObject.toJSONString(pullOrgValueDTO));
                        messageList.add(realMessage);
                    }
                }
            }
        }
        log.info("单位下拉信息获取成功："+ "获取数据长度为：" + messageList.size());
        // Never null: when every request yields nothing, this is an empty list.
        return messageList;
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;
    }
}
