/*
 * Pulls problem-category subtypes from the city patrol platform for every pairing of case type and
 * criminal type, and turns each returned entry into a QUESTION_CLASS message. pullData first reads
 * all criminal types through CrimialTypeApi. Then, for case types 0, 1 and 2 and each criminal
 * type, it sends a GET with both values in the query string and a token from PullAreaServiceImpl.
 * Responses are parsed into ResultQuestionClassDTO and all entries are collected into one list.
 */
package com.valdanix.protocol.pull;

import cn.hutool.core.date.DateTime;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.api.Result;
import com.valdanix.dts.common.dto.CrimialTypeDTO;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.PullQuestionClassDTO;
import com.valdanix.dts.common.dto.ResultQuestionClassDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.dts.rpc.api.CrimialTypeApi;
import com.valdanix.protocol.util.HttpUtils;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 下发问题类别(拉取方式)
 */
@Slf4j
@Service("questionClass")
public class QuestionClassServiceImpl implements IPullDataService {

    @Autowired
    private RedisTemplate redisTemplate;
    @Resource
    private CrimialTypeApi crimialTypeApi;
    @Resource
    private PullAreaServiceImpl pullAreaService;
    @Value("${cityPatrolUrl.url}")
    private String cityUrl ;

    @Override
    public List<MessageDataDTO> pullData() {
        Result<List<CrimialTypeDTO>> listResult = crimialTypeApi.listAll();
        // Work proceeds only when the call returned a result whose code is not 0; otherwise the
        // method returns null instead of a list.
        if(listResult != null && listResult.getCode() != 0){
            // Only the type of each CrimialTypeDTO is kept, and duplicates are not removed, so a
            // repeated type is requested again.
            List<String> typeList = listResult.getData().stream().map(f -> f.getType()).collect(Collectors.toList());
            ArrayList<Integer> caseTypeList = new ArrayList<>();
            caseTypeList.add(0);
            caseTypeList.add(1);
            caseTypeList.add(2);
            List<MessageDataDTO> messageList = Lists.newArrayList();
            // The outer loop runs over case types and the inner loop over criminal types: with
            // four criminal types that is 3 × 4 = 12 pairs, each allowed up to three attempts, so
            // up to 36 GETs.
            for (int i=0; i<caseTypeList.size(); i++){
                for (int j=0; j<typeList.size(); j++){
                    String url = this.cityUrl+ "/case/searchTypes.do";
                    String result="";
                    int z = 1;
                    // z is incremented before each call, so at most three tries are made, a failed
                    // first try is logged with 2, and the loop ends early on the first non-empty
                    // body.
                    while (Strings.isNullOrEmpty(result) && z<=3) {
                        try{
                            z++;
                            log.info(url+"?caseType="+String.valueOf(caseTypeList.get(i))+"&type="+typeList.get(j));
                            // The query string here matches the one logged just above, so the log
                            // shows the exact URL requested.
                            result = HttpUtils.sendGet(url+"?caseType="+String.valueOf(caseTypeList.get(i))+
                                    "&type="+typeList.get(j),pullAreaService.getToken());
                        }catch (Exception e){
                            log.info("河道问题类别小类信息失败第：" + z + "次", e);
                        }
                    }

                    log.info("河道问题类别小类信息获取成功："+ new DateTime().toString());
                    if(!Strings.isNullOrEmpty(result)){
                        ResultQuestionClassDTO resultDTO = JSONObject.parseObject(result, ResultQuestionClassDTO.class);
                        List<PullQuestionClassDTO> pullQuestionList = resultDTO.getList();
                        // A pair whose body is empty, or whose list is empty or missing, adds
                        // nothing, and the loops continue with the next pair.
                        if(!CollectionUtils.isEmpty(pullQuestionList)){
                            for (PullQuestionClassDTO pullQuestionClassDTO : pullQuestionList) {
                                MessageDataDTO realMessage = new MessageDataDTO();
                                realMessage.setType(MessageTypeEnum.QUESTION_CLASS.getType());
                                realMessage.setCode(MessageTypeEnum.QUESTION_CLASS.getCode());
                                realMessage.setDate(System.currentTimeMillis());
                                realMessage.setJsonData(JSONObject.toJSONString(pullQuestionClassDTO));
                                messageList.add(realMessage);
                            }
                        }
                    }
                }
            }
            log.info("河道问题类别小类获取成功："+ "获取数据长度为：" + messageList.size());
            return messageList;
        }
        return null;
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        // The hourly pull returns null rather than an empty list.
        return null;
    }
}
