/*
 * Pulls today's history readings for every water quality site. It fetches the site list once, then
 * posts each site id with a start and end date both set to today. Every returned reading becomes a
 * history message tagged with its site id. Unlike the real-time puller, it keeps no state, filters
 * nothing by age or repeat, and makes a single attempt per request.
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

import java.util.HashMap;
import java.util.List;

import org.assertj.core.util.Lists;
import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service("wqHisData")
public class WaterQualityHisDataPullServiceImpl implements IPullDataService {
    @Override
    public List<MessageDataDTO> pullData() {
        String url = "http://203.0.113.10:7011/SiteInfo/List";
        // There is no timeout argument or retry here, so Hutool's default timeout applies. An
        // exception from any request propagates out of pullData, and no list is returned for any
        // site.
        String result = HttpUtil.post(url, "");
        JSONObject obj = JSONObject.parseObject(result);
        if (obj != null && "1".equals(obj.getString("status"))) {
            JSONArray objData = (JSONArray) obj.get("data");
            List<WaterQualitySiteDTO> waterQualitySites = objData.toJavaList(WaterQualitySiteDTO.class);
            List<MessageDataDTO> resultList = Lists.newArrayList();
            List<String> siteIds = Lists.newArrayList();
            waterQualitySites.forEach(x -> siteIds.add(x.getSiteID()));
            String hisUrl = "http://203.0.113.10:7011/SiteData/HisInfo";
            // The date is formatted once in Joda's default time zone, so every site in one call is
            // asked for the same day even if the loop runs past midnight.
            String nowDate = DateTime.now().toString("yyyy-MM-dd");
            for (String id : siteIds) {
                HashMap<String,Object> paramMap = new HashMap<>();
                paramMap.put("SiteID",id);
                paramMap.put("StartTime",nowDate);
                paramMap.put("EndTime",nowDate);
                String hisDataResult = HttpUtil.post(hisUrl,paramMap);
                JSONObject hisObj = JSONObject.parseObject(hisDataResult);
                if (hisObj != null && "1".equals(hisObj.getString("status"))) {
                    JSONArray hisObjData = hisObj.getJSONArray("data");
                    List<WaterQualityDataDTO> waterQualityDataDTOS = hisObjData.toJavaList(WaterQualityDataDTO.class);
                    for (WaterQualityDataDTO waterQualityDataDTO : waterQualityDataDTOS) {
                        waterQualityDataDTO.setSiteId(id);
                        MessageDataDTO message = new MessageDataDTO();
                        message.setType(MessageTypeEnum.WATER_QUALITY_HIS.getType());
                        message.setCode(MessageTypeEnum.WATER_QUALITY_HIS.getCode());
                        message.setDate(System.currentTimeMillis());
                        message.setJsonData(JSONObject.toJSONString(waterQualityDataDTO));
                        resultList.add(message);
                    }
                }
            }
            return resultList;
        }
        return Lists.newArrayList();
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        // Returns null rather than an empty list.
        return null;
    }


}
