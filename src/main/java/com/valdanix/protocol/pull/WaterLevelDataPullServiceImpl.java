/*
 * Pulls the current hour's water-level readings for a configured list of stations from a signed
 * HTTP history service and turns them into outgoing messages. pullData sets the time window,
 * getHistoryDatas loops over the stations and fetches earlier pages, and getHistoryData sends one
 * signed GET per page. Each reading becomes a WaterLevelResponseDTO, with the station name looked
 * up in a JSON map from configuration. Every reading that has a value is sent twice, once as
 * real-time data and once as history data. pullDataHour runs the same pull, and getToken requests
 * a token from a separate endpoint.
 */
package com.valdanix.protocol.pull;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.TokenDataResultDTO;
import com.valdanix.dts.common.dto.TokenResultDTO;
import com.valdanix.dts.common.dto.VtxDataResDTO;
import com.valdanix.dts.common.dto.WaterLevelResponseDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.tool.httpclient.HttpMethodName;
import com.valdanix.tool.httpclient.ParameterizedTypeReference;
import com.valdanix.tool.httpclient.Protocol;
import com.valdanix.tool.httpclient.VtxHttpClient;
import com.valdanix.tool.httpclient.credential.VtxCredential;
import com.valdanix.tool.httpclient.credential.VtxDefaultCredential;
import com.valdanix.tool.httpclient.request.VtxHttpRequest;
import com.valdanix.tool.httpclient.sign.VtxV1Signer;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 水位监测数据接口实现
 */
@Slf4j
@Service("waterLevelData")
public class WaterLevelDataPullServiceImpl implements IPullDataService {

    /**
     * This static logger is used alongside the Lombok-generated log field, and the class writes to
     * both.
     */
    private static Logger logger = LoggerFactory.getLogger(WaterLevelDataPullServiceImpl.class);

    @Value("${rainAndWater2.url}")
    private String rainAndWaterUrl;

    @Value("${rainAndWater2.userName}")
    private String userName;

    @Value("${rainAndWater2.userPwd}")
    private String userPwd;

    /**
     * 需要查询的水位监测站编码
     */
    @Value("${hyStationCodes}")
    private String hyStationCodes;

    /**
     * Holds JSON object text that maps a station code to its name; pullData parses it again on
     * every call.
     */
    @Value("${hyStationCodesName}")
    private String hyStationCodesNameMap;

    /**
     * Endpoint for history queries, turned into a URI on each request; a malformed value is caught
     * and logged inside getHistoryData.
     */
    @Value("${Histroy.data.url}")
    private String HISTORY_DATA_URL;

    /**
     * Every VtxHttpClient built in getHistoryData shares this credential and signs requests with a
     * VtxV1Signer.
     */
    private VtxCredential credential = new VtxDefaultCredential("YOUR_ACCESS_KEY", "YOUR_SECRET_KEY");

    @Override
    public List<MessageDataDTO> pullData() {
        // 监测站Map: K:监测站编码 V：监测站名
        Map<String, String> stationCodeNameMap = new HashMap<>(16);
        try {
            // If parsing fails, the empty map is kept, so STNM stays unset but the pull still goes
            // ahead.
            stationCodeNameMap = new ObjectMapper().readValue(this.hyStationCodesNameMap, new TypeReference<Map<String, String>>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
        DateTime now = DateTime.now();
        String dfPattern = "yyyy-MM-dd HH:mm:ss";
        // The window runs from one second before the top of the current hour to the top of the
        // next hour: at 14:37 that is 13:59:59 to 15:00:00.
        DateTime start = now.withTime(now.getHourOfDay(), 0, 0, 0).minusSeconds(1);
        DateTime end = now.withTime(now.getHourOfDay(), 0, 0, 0).plusHours(1);
        // Only the factor code "Z" is requested.
        Map<String, List<VtxDataResDTO>> hisdatas = getHistoryDatas(this.hyStationCodes, start, end, Lists.newArrayList("Z"));
        logger.error("水位信息获取成功：" + new DateTime().toString());
        if (CollUtil.isNotEmpty(hisdatas)) {
            List<WaterLevelResponseDTO> waterLevelResponseDTOS = Lists.newArrayList();
            // The lambda needs this effectively-final copy because stationCodeNameMap is
            // reassigned above.
            Map<String, String> finalStationCodeNameMap = stationCodeNameMap;
            hisdatas.forEach((k, v) -> {
                if (CollUtil.isNotEmpty(v)) {
                    for (VtxDataResDTO data : v) {
                        WaterLevelResponseDTO dto = new WaterLevelResponseDTO();
                        dto.setSTCD(k);
                        if (CollUtil.isNotEmpty(finalStationCodeNameMap) && StringUtils.hasText(k) && finalStationCodeNameMap.containsKey(k)) {
                            dto.setSTNM(finalStationCodeNameMap.get(k));
                        }
                        if (data.getTime() != null) {
                            // Epoch milliseconds are rendered in the JVM's default zone with the
                            // same pattern, such as "2024-…" style "yyyy-MM-dd HH:mm:ss" text.
                            dto.setTM(Instant.ofEpochMilli(data.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ofPattern(dfPattern)));
                        }
                        if (StringUtils.hasText(data.getValue())) {
                            // Float.valueOf throws NumberFormatException on non-numeric text, and
                            // that exception propagates out of pullData.
                            dto.setZ(Float.valueOf(data.getValue()));
                        }
                        waterLevelResponseDTOS.add(dto);
                    }
                }
            });
            List<MessageDataDTO> messageList = Lists.newArrayList();
            for (WaterLevelResponseDTO waterLevelResponseDTO : waterLevelResponseDTOS) {
                if (waterLevelResponseDTO.getZ() == null) {
                    // 水位监测值为空则过滤
                    continue;
                }
                // Both messages carry the same JSON but each gets its own
                // System.currentTimeMillis() timestamp.
                MessageDataDTO realMessage = new MessageDataDTO();
                realMessage.setType(MessageTypeEnum.WATER_LEVEL_REAL.getType());
                realMessage.setCode(MessageTypeEnum.WATER_LEVEL_REAL.getCode());
                realMessage.setDate(System.currentTimeMillis());
                realMessage.setJsonData(JSONObject.toJSONString(waterLevelResponseDTO));
                messageList.add(realMessage);
                MessageDataDTO hisMessage = new MessageDataDTO();
                hisMessage.setType(MessageTypeEnum.WATER_LEVEL_HIS.getType());
                hisMessage.setCode(MessageTypeEnum.WATER_LEVEL_HIS.getCode());
                hisMessage.setDate(System.currentTimeMillis());
                hisMessage.setJsonData(realMessage.getJsonData());
                messageList.add(hisMessage);
            }
            logger.error("水位信息获取成功：获取数据长度为：" + messageList.size());
            return messageList;
        }
        logger.error("水位信息获取数据长度为零");
        return Lists.newArrayList();
    }

    /**
     * Returns each station code mapped to the rows gathered for it; a station whose first query
     * returns null gets no entry. The codes are split on commas without trimming, so spaces in the
     * configuration stay part of a code.
     */
    private Map<String, List<VtxDataResDTO>> getHistoryDatas(String hyStationCodes, DateTime start, DateTime end, List<String> factors) {
        Map<String, List<VtxDataResDTO>> map = new HashMap<>();
        if (StringUtils.hasText(hyStationCodes)) {
            for (String stationCode : Arrays.stream(hyStationCodes.split(",")).collect(Collectors.toList())) {
                Long startMillis = start.getMillis();
                Long endMillis = end.getMillis();
                QueryResult<VtxDataResDTO> datas = getHistoryData(stationCode, startMillis, endMillis, factors);

                if (null != datas) {
                    map.put(stationCode, datas.getItems());
                    // 一页满999条时，以最后一条的时间为新的结束时间继续查询
                    while (datas.getItems().size() == 999) {
                        // Index 998 is the last row of a full page, and subtracting 1 ms keeps
                        // that row out of the next page: a last time of 5000 gives a new end of
                        // 4999.
                        endMillis = datas.getItems().get(998).getTime() - 1L;
                        datas = getHistoryData(stationCode, startMillis, endMillis, factors);
                        // A failed follow-up page ends paging for this station and keeps the rows
                        // collected so far.
                        if (datas == null) {
                            break;
                        }
                        map.get(stationCode).addAll(datas.getItems());
                    }
                }
            }
        }
        return map;
    }

    /**
     * Always asks for page 1 with a size of 999, which is the size the paging loop above compares
     * against. A new client is built for every call. The method returns the result payload only
     * when Result.isSuccess holds; otherwise it returns null after logging.
     */
    private QueryResult<VtxDataResDTO> getHistoryData(String deviceCode, Long startDatetime, Long endDatetime, List<String> factorCodes) {
        VtxHttpRequest request = new VtxHttpRequest();
        request.withHttpMethod(HttpMethodName.GET);
        request.withParam("deviceId", deviceCode);
        request.withParam("startDatetime", String.valueOf(startDatetime));
        request.withParam("endDatetime", String.valueOf(endDatetime));
        request.withParams("factorCodes", factorCodes.toArray(new String[factorCodes.size()]));
        request.withParam("pageIndex", "1");
        request.withParam("pageSize", "999");
        try {
            request.withUri(new URI(this.HISTORY_DATA_URL));
            VtxHttpClient client = new VtxHttpClient(credential, new VtxV1Signer(), Protocol.HTTP);
            Result<QueryResult<VtxDataResDTO>> result = client.execute(request, new ParameterizedTypeReference<Result<QueryResult<VtxDataResDTO>>>() {});
            if (Result.isSuccess(result)) {
                return result.getRet();
            }
            // A non-success response is logged together with its error field.
            log.error("查询设备：{}历史数据失败，失败原因：{}", deviceCode, result.getErr());
        } catch (Exception e) {
            log.error("查询设备：{}历史数据失败，失败原因：{}", deviceCode, e);
        }
        return null;
    }


    /**
     * The hourly pull uses the same one-hour window as pullData.
     */
    @Override
    public List<MessageDataDTO> pullDataHour() {
        return this.pullData();
    }

    /**
     * Posts the configured user name and password as JSON to the "token" path under
     * rainAndWaterUrl, and returns the data part of the parsed response, or null if the response
     * is empty or has no data.
     */
    private TokenDataResultDTO getToken() {
        String url = this.rainAndWaterUrl + "token";
        String result = "";
        int i = 1;
        String body = "{\"userName\":\"" + this.userName + "\",\"userPwd\":\"" + this.userPwd + "\"}";
        // Retries while the response is empty, for at most three attempts, because i starts at 1
        // and goes up before each post; each post times out after 5000 ms.
        while (Strings.isNullOrEmpty(result) && i <= 3) {
            try {
                i++;
                result = HttpUtil.post(url, body, 5000);
            } catch (Exception e) {
                logger.info("获取token信息失败第：" + i + "次", e);
            }
        }
        if (!Strings.isNullOrEmpty(result)) {
            JSONObject jsonObject = JSON.parseObject(result);
            TokenResultDTO tokenResultDTO = jsonObject.toJavaObject(TokenResultDTO.class);
            if (tokenResultDTO != null && tokenResultDTO.getData() != null) {
                return tokenResultDTO.getData();
            }
        }
        return null;
    }

}
