/*
 * Polls an HTTP endpoint for real-time water-quality readings and turns each site's reading into
 * outbound messages. getRealTimeData fetches and parses the response, retrying while it is empty,
 * and pullData maps each entry to a WaterQualityDataDTO. For every site it always emits one
 * real-time message, and it emits a history message only when the reading's timestamp differs from
 * the one last recorded in the static SITE_TIME_MAP. Because that map is static, its state is
 * shared by every instance and persists across calls.
 */
package com.valdanix.protocol.pull;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.WaterQualityDataDTO;
import com.valdanix.dts.common.dto.WaterQualityDataNewDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Strings;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service("waterQualityDataNew")
public class WaterQualityPullServiceImplNewImpl implements IPullDataService {

    public static final int MAX_RETRY_TIMES = 3;

    @Value("${waterQuality.url:127.0.0.1}")
    private String waterQualityUrl;

    /**
     * <站点id,最新数据时间>
     */
    private static final Map<String, String> SITE_TIME_MAP = Maps.newConcurrentMap();

    /**
     * Example: site "7" first seen with timestamp T1 yields a real and a history message; a later
     * pull still at T1 yields only the real one; a pull at T2 yields both again.
     */
    @Override
    public List<MessageDataDTO> pullData() {
        // 接口返回实时数据
        List<WaterQualityDataNewDTO> data = getRealTimeData();
        // 转成Dts可用数据
        List<WaterQualityDataDTO> waterData = data.stream().map(w -> WaterQualityDataDTO.builder()
                .siteId(w.getId().toString())
                .siteCode(w.getId().toString())
                .SiteName(w.getName())
                .PH(w.getPH())
                .ZD(w.getZD())
                .Temp(w.getTemp())
                .DDL(w.getDDL())
                .RJY(w.getRJY())
                .COD(w.getCOD())
                .ND(w.getND())
                .ZL(w.getZL())
                .orp(w.getORP())
                .TimeStamp(w.getTimeStamp())
                .build()).collect(Collectors.toList());
        log.error("获取新水质数据是:{}", JSONObject.toJSONString(waterData));
        List<MessageDataDTO> result = Lists.newArrayList();
        // Each DTO always produces a WATER_QUALITY_REAL message, so the result holds between one
        // and two messages per site.
        for (WaterQualityDataDTO dto : waterData) {
            MessageDataDTO message = new MessageDataDTO();
            message.setType(MessageTypeEnum.WATER_QUALITY_REAL.getType());
            message.setCode(MessageTypeEnum.WATER_QUALITY_REAL.getCode());
            message.setDate(System.currentTimeMillis());
            message.setJsonData(JSONObject.toJSONString(dto));
            result.add(message);
            String lastDataTime = SITE_TIME_MAP.get(dto.getSiteId());
            // A missing entry or any change in the timestamp string counts as new data; equal
            // strings mean the reading was already sent to history.
            if (Strings.isNullOrEmpty(lastDataTime) || !lastDataTime.equals(dto.getTimeStamp())) {
                // 首次返回，加入历史队列，或者数据已更新
                MessageDataDTO hisMessage = new MessageDataDTO();
                hisMessage.setType(MessageTypeEnum.WATER_QUALITY_HIS.getType());
                hisMessage.setCode(MessageTypeEnum.WATER_QUALITY_HIS.getCode());
                hisMessage.setDate(System.currentTimeMillis());
                hisMessage.setJsonData(JSONObject.toJSONString(dto));
                result.add(hisMessage);
                // Updated only after the history message is queued, so the next call with the same
                // timestamp skips history for this site.
                SITE_TIME_MAP.put(dto.getSiteId(), dto.getTimeStamp());
            }
        }
        return result;
    }

    // 请求实时数据接口
    private List<WaterQualityDataNewDTO> getRealTimeData() {
        log.error("开始请求水质实时数据");
        String result = "";
        int retryNumber = 1;
        // The loop stops at the first non-empty body or after MAX_RETRY_TIMES attempts; both
        // exceptions and empty bodies trigger another attempt, and each attempt has a 5000 ms
        // timeout.
        while(StringUtils.isEmpty(result) && retryNumber <= MAX_RETRY_TIMES){
            try {
                retryNumber ++;
                result = HttpUtil.get(waterQualityUrl, 5000);
            } catch (Exception e) {
                log.error("请求水质实时数据接口失败第：" + retryNumber + "次", e);
            }
        }
        // Only the "data" array of the response object is read and bound to
        // WaterQualityDataNewDTO; when there is nothing to map, an empty list is returned instead.
        List<WaterQualityDataNewDTO> data = Optional.ofNullable(result).map(JSON::parseObject)
                .map(o -> o.getJSONArray("data"))
                .map(a -> a.toJavaList(WaterQualityDataNewDTO.class))
                .orElse(Lists.newArrayList());
        log.error("请求水质实时数据长度为" + data.size());
        return data;
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
            // The hourly pull shares the per-site timestamp map with pullData, so it also advances
            // the history state.
            return this.pullData();
    }
}
