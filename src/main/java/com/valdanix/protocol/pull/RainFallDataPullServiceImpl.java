/*
 * Pulls hourly rainfall readings from two remote sources and turns each reading into a pair of
 * real-time and history messages. pullData first gets a token from getToken, then asks the
 * basic/data endpoint for a window that starts three whole hours back and ends at the next whole
 * hour, and maps the JSON data array into RainDataResponseDTO. pullDataHour instead sends each
 * configured station code through getHistoryDatas, which pages a signed history endpoint through
 * getHistoryData. It then builds the same DTOs, adds station names from a configured JSON map and
 * drops readings more than two hours old. Both paths skip readings that lack a rainfall value or a
 * time, and stamp each message with the current clock.
 */
package com.valdanix.protocol.pull;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.RainDataResponseDTO;
import com.valdanix.dts.common.dto.TokenDataResultDTO;
import com.valdanix.dts.common.dto.TokenResultDTO;
import com.valdanix.dts.common.dto.VtxDataResDTO;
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
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * @description: 小时降雨量数据
 */
@Service("rainFallData")
public class RainFallDataPullServiceImpl implements IPullDataService{

    private static Logger logger = LoggerFactory.getLogger(RainFallDataPullServiceImpl.class);

    @Value("${rainAndWater2.url}")
    private String rainAndWaterUrl;

    @Value("${rainAndWater2.userName}")
    private String userName;

    @Value("${rainAndWater2.userPwd}")
    private String userPwd;

    /**
     * Comma-separated station codes; getHistoryDatas sends a separate history query for each
     * token.
     */
    @Value("${hyStationCodes}")
    private String hyStationCodes;

    /**
     * JSON object from station code to station name, parsed with Jackson in pullDataHour to fill
     * STNM.
     */
    @Value("${hyStationCodesName}")
    private String hyStationCodesNameMap;

    /**
     * Endpoint called by getHistoryData; if it does not parse as a URI, the exception handler logs
     * it and returns null.
     */
    @Value("${Histroy.data.url}")
    private String HISTORY_DATA_URL;

    /**
     * Used with a VtxV1Signer by every VtxHttpClient that getHistoryData builds.
     */
    private VtxCredential credential = new VtxDefaultCredential("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

    @Override
    public List<MessageDataDTO> pullData() {
        //请求数据
        String url = rainAndWaterUrl+"basic/data?";
        // The token type and the access token are joined with a space to form the Authorization
        // header of every attempt below.
        TokenDataResultDTO token = getToken();
        DateTime now = DateTime.now();
        String dfPattern = "yyyy-MM-dd HH:mm:ss";
        //从3个整点前开始拉取
        String start = now.withTime(now.getHourOfDay(),0,0,0).minusHours(3).minusSeconds(1).toString(dfPattern);
        // With the clock at 14:25, start is 10:59:59 (14:00 less three hours and one second) and
        // end is 15:00:00, so the last three whole hours and the current hour are covered.
        String end = now.withTime(now.getHourOfDay(),0,0,0).plusHours(1).toString(dfPattern);
        String result = "";
        int i = 1;
        // i starts at 1 and is raised before each call, so there are at most three attempts, and
        // the loop stops at the first non-empty body; the logged attempt numbers are 2, 3 and 4.
        while (Strings.isNullOrEmpty(result) && i <= 3) {
            try {
                i++;
                result = HttpRequest.get(url + "mappingId=DataShare.s_stpptnr_share&begin_time=" + start + "&end_time=" + end)
                        .header("Authorization", token.getTokenType() + " " + token.getAccessToken())
                        .timeout(20000)
                        .execute()
                        .body();
            } catch (Exception e) {
                logger.error("获取雨量信息失败第：" + i + "次", e);
            }
        }
        logger.error("雨量数据接入：" + new DateTime().toString());
        // If every attempt came back empty or failed, the method skips to the empty list at the
        // end.
        if (!Strings.isNullOrEmpty(result)) {
            //返回数据
            JSONObject obj = JSONObject.parseObject(result);
            // The body's data field holds a JSON array of records whose field names match
            // RainDataResponseDTO; a body without it gives no records.
            List<RainDataResponseDTO> rainDataResponseDTOS = Optional.ofNullable(JSONArray.parseArray(obj.getString("data"))).map(a -> a.toJavaList(RainDataResponseDTO.class)).orElse(Lists.newArrayList());
            logger.error("雨量数据接入数量：" + rainDataResponseDTOS.size());
            logger.error("雨量数据接入：" + rainDataResponseDTOS.toString());
            List<MessageDataDTO> messageList = Lists.newArrayList();
            for (RainDataResponseDTO rainDataResponseDTO : rainDataResponseDTOS) {
                // A reading with no rainfall value or no time yields no messages.
                if(rainDataResponseDTO.getDRP() == null){
                    continue;
                }
                if(rainDataResponseDTO.getTM() == null){
                    continue;
                }
                //雨量不考虑时间
                //实时数据
                MessageDataDTO realMessage = new MessageDataDTO();
                // Each kept reading yields two messages: RAIN_REAL and then RAIN_HIS. Both carry
                // the time of sending, not the time of the reading.
                realMessage.setType(MessageTypeEnum.RAIN_REAL.getType());
                realMessage.setCode(MessageTypeEnum.RAIN_REAL.getCode());
                realMessage.setDate(System.currentTimeMillis());
                realMessage.setJsonData(JSONObject.toJSONString(rainDataResponseDTO));
                messageList.add(realMessage);
                //历史数据
                MessageDataDTO hisMessage = new MessageDataDTO();
                hisMessage.setType(MessageTypeEnum.RAIN_HIS.getType());
                hisMessage.setCode(MessageTypeEnum.RAIN_HIS.getCode());
                hisMessage.setDate(System.currentTimeMillis());
                // The serialized text is reused, so the history message has exactly the same JSON
                // as the real-time one.
                hisMessage.setJsonData(realMessage.getJsonData());
                messageList.add(hisMessage);
            }
            return messageList;
        }
        logger.error("雨量数据接入数量：0");
        return Lists.newArrayList();
    }

    /**
     * 按测站历史数据接口拉取降雨量数据
     */
    @Override
    public List<MessageDataDTO> pullDataHour() {
        //站点编码转name
        Map<String, String> stationCodeNameMap = new HashMap<>(16);
        try {
            // A missing or malformed mapping only prints the stack trace; the empty map stays, and
            // STNM is left unset for every station.
            stationCodeNameMap = new ObjectMapper().readValue(hyStationCodesNameMap, new TypeReference<Map<String, String>>(){});
        } catch (Exception e) {
            e.printStackTrace();
        }
        DateTime now = DateTime.now();
        String dfPattern = "yyyy-MM-dd HH:mm:ss";
        // At 14:25 this window runs from 13:59:59 to 15:00:00, which is the current hour plus the
        // second before it; getHistoryDatas converts both ends to epoch millis.
        DateTime start = now.withTime(now.getHourOfDay(),0,0,0).minusSeconds(1);
        DateTime end = now.withTime(now.getHourOfDay(),0,0,0).plusHours(1);
        //返回数据
        Map<String, List<VtxDataResDTO>> hisdatas = getHistoryDatas(hyStationCodes, start, end, Lists.newArrayList("DRP"));
        logger.error("雨量数据接入：" + new DateTime().toString());
        if (CollUtil.isNotEmpty(hisdatas)) {
            List<RainDataResponseDTO> rainDataResponseDTOS = Lists.newArrayList();
            // Copied into an effectively final local so the lambda below may read it.
            Map<String, String> finalStationCodeNameMap = stationCodeNameMap;
            hisdatas.forEach((k, v) -> {
                if (CollUtil.isNotEmpty(v)) {
                    for (VtxDataResDTO data : v) {
                        RainDataResponseDTO dto = new RainDataResponseDTO();
                        dto.setSTCD(k);
                        if(CollUtil.isNotEmpty(finalStationCodeNameMap) && StringUtils.hasText(k) && finalStationCodeNameMap.containsKey(k)){
                            dto.setSTNM(finalStationCodeNameMap.get(k));
                        }
                        if(data.getTime() != null) {
                            // The epoch-millis reading time is shown in the system zone with the
                            // same pattern that is used to parse it again below.
                            dto.setTM(Instant.ofEpochMilli(data.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ofPattern(dfPattern)));
                        }
                        if(StringUtils.hasText(data.getValue())) {
                            // Text that is not a number makes Float.valueOf throw
                            // NumberFormatException, which leaves this method.
                            dto.setDRP(Float.valueOf(data.getValue()));
                        }
                        rainDataResponseDTOS.add(dto);
                    }
                }
            });
            List<MessageDataDTO> messageList = Lists.newArrayList();
            for (RainDataResponseDTO rainDataResponseDTO : rainDataResponseDTOS) {
                if(rainDataResponseDTO.getDRP() == null){
                    continue;
                }
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                if(rainDataResponseDTO.getTM() == null){
                    continue;
                }
                // TM was written above with this same pattern, so parsing it back gives the local
                // reading time.
                LocalDateTime timeStamp = LocalDateTime.parse(rainDataResponseDTO.getTM(), dateTimeFormatter);
                //超过两个小时数据遗弃
                if (Duration.between(timeStamp, LocalDateTime.now()).toHours() > 2) {
                    continue;
                }
                //实时数据
                MessageDataDTO realMessage = new MessageDataDTO();
                realMessage.setType(MessageTypeEnum.RAIN_REAL.getType());
                realMessage.setCode(MessageTypeEnum.RAIN_REAL.getCode());
                realMessage.setDate(System.currentTimeMillis());
                realMessage.setJsonData(JSONObject.toJSONString(rainDataResponseDTO));
                messageList.add(realMessage);
                //历史数据
                MessageDataDTO hisMessage = new MessageDataDTO();
                hisMessage.setType(MessageTypeEnum.RAIN_HIS.getType());
                hisMessage.setCode(MessageTypeEnum.RAIN_HIS.getCode());
                hisMessage.setDate(System.currentTimeMillis());
                hisMessage.setJsonData(realMessage.getJsonData());
                messageList.add(hisMessage);
            }
            return messageList;
        }
        logger.error("雨量数据接入数量：0");
        return Lists.newArrayList();
    }

    /**
     * 查询测站列表中的所有因子值
     */
    private Map<String, List<VtxDataResDTO>> getHistoryDatas(String hyStationCodes, DateTime start, DateTime end, ArrayList<String> factors){
        // Keys are station codes. A station whose first query fails gets no entry, and a blank
        // code list returns an empty map.
        Map<String, List<VtxDataResDTO>> map = new HashMap<>();
        if (StringUtils.hasText(hyStationCodes)){
            // Codes are not trimmed, so each token between commas is queried exactly as written.
            List<String> stationCodes = Arrays.stream(hyStationCodes.split(",")).collect(Collectors.toList());
            stationCodes.forEach(s -> {
                // The millis are taken again for each station, so moving endTime while paging one
                // station does not change the next station's window.
                Long startTime = start.getMillis();
                Long endTime = end.getMillis();
                QueryResult<VtxDataResDTO> datas = getHistoryData(s, startTime, endTime, factors);
                if(null != datas){
                    map.put(s, datas.getItems());
                    // 每页满999条时，以第999条记录的时间减1毫秒作为结束时间继续查询下一页
                    while(datas.getItems().size() == 999 ){
                        endTime = datas.getItems().get(998).getTime() - 1;
                        datas = getHistoryData(s, startTime, endTime, factors);
                        if (null == datas) {
                            break;
                        }
                        map.get(s).addAll(datas.getItems());
                    }
                }
            });
        }
        return map;
    }

    /**
     * 查询因子数据
     */
    private QueryResult<VtxDataResDTO> getHistoryData(String deviceCode, Long startDatetime, Long endDatetime, List<String> factorCodes) {
        // Builds a signed GET with the device, a window in milliseconds, the factor codes and a
        // fixed request for page 1 of 999 rows. A failed result or any exception is logged and
        // returns null, and callers take null as no more data.
        VtxHttpRequest request = new VtxHttpRequest();
        request.withHttpMethod(HttpMethodName.GET);
        request.withParam("deviceId", deviceCode);
        request.withParam("startDatetime", String.valueOf(startDatetime));
        request.withParam("endDatetime", String.valueOf(endDatetime));
        String[] factors = new String[factorCodes.size()];
        // The list is copied into the presized array so the factor codes can be passed to
        // withParams.
        factors = factorCodes.toArray(factors);
        request.withParams("factorCodes", factors);
        request.withParam("pageIndex", "1");
        request.withParam("pageSize", "999");
        try {
            request.withUri(new URI(HISTORY_DATA_URL));
            // A new client is built on every call, using the shared credential and the V1 signer
            // over HTTP.
            VtxHttpClient client = new VtxHttpClient(credential, new VtxV1Signer(), Protocol.HTTP);
            Result<QueryResult<VtxDataResDTO>> result = client.execute(request, new ParameterizedTypeReference<Result<QueryResult<VtxDataResDTO>>>() {});
            if (Result.isSuccess(result)) {
                // Returns the QueryResult page itself; getHistoryDatas reads its items list and
                // appends later pages to that list.
                return result.getRet();
            } else {
                logger.error("查询设备：{}历史数据失败，失败原因：{}", deviceCode, result.getErr());
                return null;
            }
        } catch (Exception ex) {
            logger.error("查询设备：{}历史数据失败，失败原因：{}", deviceCode, ex);
            return null;
        }
    }

    /**
     * 获取token
     */
    private TokenDataResultDTO getToken(){
        // Posts the user name and password as JSON, with up to three attempts of five seconds
        // each. It returns the data part of the reply, or null when every attempt is empty or the
        // reply has no data.
        String url = rainAndWaterUrl+"token";
        String result = "";
        int i = 1;
        String body = "{\"userName\":\""+userName+"\",\"userPwd\":\""+userPwd+"\"}";
        while (Strings.isNullOrEmpty(result) && i<=3) {
            try {
                i++;
                result = HttpUtil.post(url,body,5000);
            } catch (Exception e) {
                logger.info("获取token信息失败第："+i+"次",e);
            }
        }
        // A non-empty body that is not valid JSON throws from parseObject instead of returning
        // null.
        if(!Strings.isNullOrEmpty(result)){
            JSONObject jsonObject = JSON.parseObject(result);
            TokenResultDTO tokenResultDTO = jsonObject.toJavaObject(TokenResultDTO.class);
            if (tokenResultDTO != null && tokenResultDTO.getData() != null){
                return tokenResultDTO.getData();
            }
        }
        return null;
    }

    /**
     * Replaces T with a space and formats the text again with the yyyy-MM-dd HH:mm:ss pattern.
     * Null or unparseable input prints the stack trace and yields an empty string.
     */
    private static String convertDate(String strDate) {
        String str = "";
        try {
            String fmt = "yyyy-MM-dd HH:mm:ss";
            strDate = strDate.replace("T", " ");
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(fmt);
            TemporalAccessor temp = dateTimeFormatter.parse(strDate);
            str = dateTimeFormatter.format(temp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }
}
