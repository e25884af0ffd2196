/*
 * Pulls minute-level rainfall readings from the basic/data endpoint and sends each one as a
 * real-time and a history message pair. pullData and pullDataHour each get a token through
 * getToken. Each then requests the s_stpptnr0_share mapping over a window from one whole hour
 * back, less one second, to the next whole hour, with up to three attempts. Each maps the JSON
 * data array into RainDataResponseDTO. pullData skips readings without a rainfall value or a time,
 * while pullDataHour skips only those without a rainfall value. Every message carries the send
 * time, not the reading time.
 */
package com.valdanix.protocol.pull;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.RainDataResponseDTO;
import com.valdanix.dts.common.dto.TokenDataResultDTO;
import com.valdanix.dts.common.dto.TokenResultDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Optional;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @description: 分钟级雨量数据
 */
@Service("rainFallMinuteData")
public class RainFallMinuteDataPullServiceImpl implements IPullDataService{

    private static Logger logger = LoggerFactory.getLogger(RainFallMinuteDataPullServiceImpl.class);

    @Value("${rainAndWater2.url}")
    private String rainAndWaterUrl;

    @Value("${rainAndWater2.userName}")
    private String userName;

    @Value("${rainAndWater2.userPwd}")
    private String userPwd;

    @Override
    public List<MessageDataDTO> pullData() {
        //请求数据
        String url = rainAndWaterUrl+"basic/data?";
        // The token type and the access token form the Authorization header for each attempt
        // below.
        TokenDataResultDTO token = getToken();
        DateTime now = DateTime.now();
        String dfPattern = "yyyy-MM-dd HH:mm:ss";
        //从前一个整点开始拉取
        String start = now.withTime(now.getHourOfDay(),0,0,0).minusHours(1).minusSeconds(1).toString(dfPattern);
        // At 14:25, start is 12:59:59 (14:00 less one hour and one second) and end is 15:00:00, so
        // the previous hour and the current hour are covered.
        String end = now.withTime(now.getHourOfDay(),0,0,0).plusHours(1).toString(dfPattern);
        String result = "";
        int i = 1;
        // i is raised before each call, so there are at most three attempts; the loop ends at the
        // first non-empty body, and failures are logged as attempts 2 to 4.
        while (Strings.isNullOrEmpty(result) && i <= 3) {
            try {
                i++;
                result = HttpRequest.get(url + "mappingId=DataShare.s_stpptnr0_share&begin_time=" + start + "&end_time=" + end)
                        .header("Authorization", token.getTokenType() + " " + token.getAccessToken())
                        .timeout(20000)
                        .execute()
                        .body();
            } catch (Exception e) {
                logger.error("获取雨量信息失败第：" + i + "次", e);
            }
        }
        logger.error("雨量数据接入：" + new DateTime().toString());
        // An empty body after all attempts returns an empty list.
        if (!Strings.isNullOrEmpty(result)) {
            //返回数据
            JSONObject obj = JSONObject.parseObject(result);
            // The data field is a JSON array matching RainDataResponseDTO; without it there are no
            // records.
            List<RainDataResponseDTO> rainDataResponseDTOS = Optional.ofNullable(JSONArray.parseArray(obj.getString("data"))).map(a -> a.toJavaList(RainDataResponseDTO.class)).orElse(Lists.newArrayList());
            logger.error("雨量数据接入数量：" + rainDataResponseDTOS.size());
            logger.error("雨量数据接入：" + rainDataResponseDTOS.toString());
            List<MessageDataDTO> messageList = Lists.newArrayList();
            for (RainDataResponseDTO rainDataResponseDTO : rainDataResponseDTOS) {
                // Readings without a rainfall value or a time are dropped before any message is
                // built.
                if(rainDataResponseDTO.getDRP() == null){
                    continue;
                }
                if(rainDataResponseDTO.getTM() == null){
                    continue;
                }
                //雨量不考虑时间
                //实时数据
                MessageDataDTO realMessage = new MessageDataDTO();
                // The real-time message uses RAIN_MINUTE_REAL, and the history message below uses
                // RAIN_MINUTE_HIS; both share one JSON payload.
                realMessage.setType(MessageTypeEnum.RAIN_MINUTE_REAL.getType());
                realMessage.setCode(MessageTypeEnum.RAIN_MINUTE_REAL.getCode());
                realMessage.setDate(System.currentTimeMillis());
                realMessage.setJsonData(JSONObject.toJSONString(rainDataResponseDTO));
                messageList.add(realMessage);
                //历史数据
                MessageDataDTO hisMessage = new MessageDataDTO();
                hisMessage.setType(MessageTypeEnum.RAIN_MINUTE_HIS.getType());
                hisMessage.setCode(MessageTypeEnum.RAIN_MINUTE_HIS.getCode());
                hisMessage.setDate(System.currentTimeMillis());
                // The history message reuses the real-time JSON text, so the two payloads are
                // identical.
                hisMessage.setJsonData(realMessage.getJsonData());
                messageList.add(hisMessage);
            }
            return messageList;
        }
        logger.error("雨量数据接入数量：0");
        return Lists.newArrayList();
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        //请求数据
        String url = rainAndWaterUrl+"basic/data?";
        // Gets its own token, so each entry point logs in again on every call.
        TokenDataResultDTO token = getToken();
        DateTime now = DateTime.now();
        String dfPattern = "yyyy-MM-dd HH:mm:ss";
        //从前一个整点开始拉取
        String start = now.withTime(now.getHourOfDay(),0,0,0).minusHours(1).minusSeconds(1).toString(dfPattern);
        // Uses the same mapping and the same window rule as pullData, so the two entry points ask
        // for the same records.
        String end = now.withTime(now.getHourOfDay(),0,0,0).plusHours(1).toString(dfPattern);
        String result = "";
        int i = 1;
        while (Strings.isNullOrEmpty(result) && i <= 3) {
            try {
                i++;
                result = HttpRequest.get(url + "mappingId=DataShare.s_stpptnr0_share&begin_time=" + start + "&end_time=" + end)
                        .header("Authorization", token.getTokenType() + " " + token.getAccessToken())
                        .timeout(20000)
                        .execute()
                        .body();
            } catch (Exception e) {
                // Logged with the attempt number that i already holds, from 2 to 4.
                logger.error("获取雨量信息失败第：" + i + "次", e);
            }
        }
        logger.error("雨量数据接入：" + new DateTime().toString());
        if (!Strings.isNullOrEmpty(result)) {
            //返回数据
            JSONObject obj = JSONObject.parseObject(result);
            // A body without a data array gives an empty list; each element is bound to
            // RainDataResponseDTO by field name.
            List<RainDataResponseDTO> rainDataResponseDTOS = Optional.ofNullable(JSONArray.parseArray(obj.getString("data"))).map(a -> a.toJavaList(RainDataResponseDTO.class)).orElse(Lists.newArrayList());
            logger.error("雨量数据接入数量：" + rainDataResponseDTOS.size());
            logger.error("雨量数据接入数量详情：" + rainDataResponseDTOS.toString());
            List<MessageDataDTO> messageList = Lists.newArrayList();
            for (RainDataResponseDTO rainDataResponseDTO : rainDataResponseDTOS) {
                // Only a missing rainfall value is checked here; unlike pullData, a reading
                // without TM is still sent.
                if(rainDataResponseDTO.getDRP() == null){
                    continue;
                }
                //雨量不考虑时间
                //实时数据
                MessageDataDTO realMessage = new MessageDataDTO();
                realMessage.setType(MessageTypeEnum.RAIN_MINUTE_REAL.getType());
                realMessage.setCode(MessageTypeEnum.RAIN_MINUTE_REAL.getCode());
                realMessage.setDate(System.currentTimeMillis());
                realMessage.setJsonData(JSONObject.toJSONString(rainDataResponseDTO));
                messageList.add(realMessage);
                //历史数据
                MessageDataDTO hisMessage = new MessageDataDTO();
                // Tagged RAIN_MINUTE_HIS with the same payload as the real-time message just
                // added.
                hisMessage.setType(MessageTypeEnum.RAIN_MINUTE_HIS.getType());
                hisMessage.setCode(MessageTypeEnum.RAIN_MINUTE_HIS.getCode());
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
     * 获取token
     */
    private TokenDataResultDTO getToken(){
        // Posts the user name and password as a JSON body, with up to three attempts of five
        // seconds each. It returns the data part of the reply, or null when every attempt is empty
        // or the reply has no data.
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
        // A body that is not valid JSON makes parseObject throw instead of returning null.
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
     * Changes T to a space and formats the text again with yyyy-MM-dd HH:mm:ss. Null or
     * unparseable input prints the stack trace and returns an empty string.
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
