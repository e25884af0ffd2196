/*
 * Fetches the water quality site list, retrying up to three times with a 5000 ms timeout. The
 * whole list is wrapped into one site message whose payload is the list serialized as a JSON
 * array. If the body is empty or its status isn't "1", an empty list is returned.
 */
package com.valdanix.protocol.pull;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.WaterQualitySiteDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.util.List;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("wqStationInfo")
public class WaterQualityStationInfoPullServiceImpl implements IPullDataService {
    private static Logger logger = LoggerFactory.getLogger(WaterQualityStationInfoPullServiceImpl.class);

    @Override
    public List<MessageDataDTO> pullData() {
        String url = "http://203.0.113.10:7011/SiteInfo/List";
        String result = "";
        int retryNumber = 1;
        // The counter is raised before each call, so the attempts run with values 2, 3 and 4 and
        // at most three calls are made. An exception leaves result empty, which triggers the next
        // attempt.
        while (Strings.isNullOrEmpty(result) && retryNumber <= 3){
            try {
                retryNumber++;
                result = HttpUtil.post(url,"",5000);
            }catch (Exception e){
                logger.error("请求水质站点接口失败第：" + retryNumber + "次",e);
            }
        }
        JSONObject obj = JSONObject.parseObject(result);
        if (obj != null && "1".equals(obj.getString("status"))) {
            JSONArray objData = (JSONArray) obj.get("data");
            //水质站点消息格式是json集合
            List<WaterQualitySiteDTO> waterQualitySites = objData.toJavaList(WaterQualitySiteDTO.class);
            //消息实体
            MessageDataDTO siteMessage = new MessageDataDTO();
            siteMessage.setType(MessageTypeEnum.WATER_QUALITY_SITE.getType());
            siteMessage.setCode(MessageTypeEnum.WATER_QUALITY_SITE.getCode());
            siteMessage.setDate(System.currentTimeMillis());
            // The payload is serialized from the DTO list, so its fields follow
            // WaterQualitySiteDTO rather than the raw response.
            siteMessage.setJsonData(JSONObject.toJSONString(waterQualitySites));
            return Lists.newArrayList(siteMessage);
        }
        return Lists.newArrayList();
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        // Returns null rather than an empty list.
        return null;
    }


}
