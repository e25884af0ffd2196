/*
 * Polls a water quality service for real-time readings. It fetches the site list with up to three
 * attempts, then posts each site id to the real-time endpoint, also with up to three attempts.
 * Each reading whose timestamp parses and is no more than an hour old becomes a real-time message.
 * A reading whose timestamp differs from the one remembered for its site in the static siteTimeMap
 * also becomes a history message, and the map is then updated, so later pulls skip that history
 * reading. If the site list can't be fetched, an empty list is returned.
 */
package com.valdanix.protocol.pull;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.WaterQualityDataDTO;
import com.valdanix.dts.common.dto.WaterQualitySiteDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("WaterQualityData")
public class WaterQualityDataPullServiceImpl implements IPullDataService {
    private static Logger logger = LoggerFactory.getLogger(WaterQualityDataPullServiceImpl.class);


    /**
     * Holds the last timestamp string sent as a history message, keyed by site id. Because it is
     * static, it outlives each pullData call. It starts empty, so after startup the first fresh
     * reading of each site is sent as history.
     */
    private static Map<String, String> siteTimeMap = new HashMap<>();

    @Override
    public List<MessageDataDTO> pullData() {
        String url = "http://203.0.113.10:7011/SiteInfo/List";
        String result = "";
        // The counter is raised before each attempt, so the attempts run with values 2, 3 and 4
        // and the loop stops after three. It also stops as soon as a call returns a non-empty
        // body. An exception leaves result empty, so the next attempt still runs.
        int retryNumber = 1;
        while (Strings.isNullOrEmpty(result) && retryNumber <= 3){
            try {
                retryNumber++;
                result = HttpUtil.post(url,"",5000);
            }catch (Exception e){
                logger.error("请求水质站点接口失败第：" + retryNumber + "次",e);
            }
        }
        JSONObject obj = JSONObject.parseObject(result);
        // Only a parsed body whose status field is the string "1" is used. Anything else,
        // including an empty body after all attempts, falls through to the empty list at the end.
        if(obj != null && "1".equals(obj.getString("status"))){
            JSONArray objData = (JSONArray)obj.get("data");
            //水质站点消息格式是json集合
            List<WaterQualitySiteDTO> waterQualitySites = objData.toJavaList(WaterQualitySiteDTO.class);
            //消息实体
            List<MessageDataDTO> resultList = Lists.newArrayList();
            List<String> siteIds = Lists.newArrayList();
            waterQualitySites.forEach(x -> siteIds.add(x.getSiteID()));
            String realUrl = "http://203.0.113.10:7011/SiteData/RealInfo";
            //循环获取站点的数据
            for(String id : siteIds) {
                HashMap<String,Object> paramMap = new HashMap<>();
                paramMap.put("SiteID",id);
                String realDataResult ="";
                int realRetryNumber = 1;
                // This is the same three-attempt loop, run per site with a 5000 ms timeout per
                // call. A site whose body stays empty or whose status isn't "1" adds no messages.
                while (Strings.isNullOrEmpty(realDataResult) && realRetryNumber <= 3){
                    try {
                        realRetryNumber++;
                        realDataResult = HttpUtil.post(realUrl,paramMap,5000);
                    }catch (Exception e){
                        logger.error("请求水质实时数据接口失败第：" + realRetryNumber + "次",e);
                    }
                }
                JSONObject realObj = JSONObject.parseObject(realDataResult);
                logger.error("水质实时数据拉取获取成功：" + new DateTime().toString());
                if (realObj != null && "1".equals(realObj.getString("status"))) {
                    JSONArray realObjData = realObj.getJSONArray("data");
                    List<WaterQualityDataDTO> waterQualityDataDTOS = realObjData.toJavaList(WaterQualityDataDTO.class);
                    //遍历该站点下的实时数据信息
                    for (WaterQualityDataDTO waterQualityDataDTO : waterQualityDataDTOS) {
                        //如果超过1个小时则不需要数据了
                        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                        // A reading whose timestamp is missing or in any other pattern is skipped.
                        LocalDateTime timeStamp;
                        try {
                            timeStamp = LocalDateTime.parse(waterQualityDataDTO.getTimeStamp(), dateTimeFormatter);
                        } catch (Exception e) {
                            logger.error("水质实时数据时间无法解析：" + waterQualityDataDTO.getTimeStamp(), e);
                            continue;
                        }
                        // Readings more than one hour old are dropped. Future timestamps give a
                        // negative age and pass.
                        if (Duration.between(timeStamp, LocalDateTime.now()).compareTo(Duration.ofHours(1)) > 0) {
                            continue;
                        }
                        // The site id is set before serialization so that both the real-time and
                        // the history payloads carry it.
                        waterQualityDataDTO.setSiteId(id);
                        //实时数据
                        MessageDataDTO message = new MessageDataDTO();
                        message.setType(MessageTypeEnum.WATER_QUALITY_REAL.getType());
                        message.setCode(MessageTypeEnum.WATER_QUALITY_REAL.getCode());
                        // The message date is the pull time in epoch milliseconds, not the
                        // reading's timestamp.
                        message.setDate(System.currentTimeMillis());
                        message.setJsonData(JSONObject.toJSONString(waterQualityDataDTO));
                        resultList.add(message);

                        //获取程序运行内存中该站点的最新一条数据的更新时间
                        String lastDataTime = siteTimeMap.get(id);

                        //获取到的实时数据中有该条数据则不需要存储到历史表中
                        if (Strings.isNullOrEmpty(lastDataTime) || !lastDataTime.equals(waterQualityDataDTO.getTimeStamp())) {
                            //再次定义实体对象
                            MessageDataDTO hisMessage = new MessageDataDTO();
                            hisMessage.setType(MessageTypeEnum.WATER_QUALITY_HIS.getType());
                            hisMessage.setCode(MessageTypeEnum.WATER_QUALITY_HIS.getCode());
                            hisMessage.setDate(System.currentTimeMillis());
                            hisMessage.setJsonData(JSONObject.toJSONString(waterQualityDataDTO));
                            resultList.add(hisMessage);
                            // The map is updated per reading, so within one response each reading
                            // is compared with the previous one. For example, with T1 remembered
                            // and readings T1 then T2, T1 gives only a real-time message, T2 gives
                            // both, and T2 becomes the remembered value. Comparison is plain
                            // string equality.
                            siteTimeMap.put(id, waterQualityDataDTO.getTimeStamp());
                        }
                    }
                }
            }
            logger.error("请求水质实时数据长度为" + resultList.size());
            return resultList;
        }
        logger.error("请求水质站点获取数据超时或者数据为空");
        return Lists.newArrayList();
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        // Returns null, not an empty list, so callers must check for null.
        return null;
    }
}
