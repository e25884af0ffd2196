/*
 * Logs into a GPS service over HTTP, fetches real-time vehicle positions and wraps each one as a
 * GPS_REAL_TIME message. The session id and login time are static, so every instance shares them.
 * A session is reused for 30 minutes. When a real-time request comes back without success, the
 * login time is reset so the next call logs in again. Both HTTP calls are retried up to three
 * times while the response stays empty. Any login or fetch failure makes pullData return an empty
 * list.
 */
package com.valdanix.protocol.pull;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.GpsRealDataDTO;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.util.List;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * ClassName GpsPullDataServiceImpl
 */
@Service("gpsRealData")
public class GpsPullDataServiceImpl implements IPullDataService {

    private static Logger logger = LoggerFactory.getLogger(GpsPullDataServiceImpl.class);

    @Autowired
    private RestTemplate restTemplate;

    @Value("${gps.userid:}")
    private String userId;

    @Value("${gps.password:}")
    private String password;

    @Value("${gps.ip:}")
    private String ip;

    @Value("${gps.port:}")
    private String port;

    @Value("${gps.login-url:}")
    private String loginUrl;

    @Value("${gps.realtime-url:}")
    private String realTimeDataUrl;

    /**
     * Set only by a successful login and reused while lastLoginTime is under 30 minutes old.
     */
    private static String sessionId;

    /**
     * 0 means no usable session and forces a login on the next call.
     */
    private static Long lastLoginTime = 0L;

    @Override
    public List<MessageDataDTO> pullData() {
        List<GpsRealDataDTO> dataList = getGpsRealData();
        List<MessageDataDTO> result = Lists.newArrayList();
        // A null from getGpsRealData leaves the result empty.
        if (dataList != null) {
            for (GpsRealDataDTO gpsData : dataList) {
                MessageDataDTO messageData = new MessageDataDTO();
                messageData.setJsonData(JSONObject.toJSONString(gpsData));
                messageData.setDate(System.currentTimeMillis());
                messageData.setCode(MessageTypeEnum.GPS_REAL_TIME.getCode());
                messageData.setType(MessageTypeEnum.GPS_REAL_TIME.getType());
                result.add(messageData);
            }
            return result;
        }
        return result;
    }

    private List<GpsRealDataDTO> getGpsRealData() {
        String loginSessionId;
        try {
            // A login exception is logged and ends this pull with null.
            loginSessionId = login();
        } catch (Exception e) {
            logger.error("登录失败", e);
            return null;
        }

        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append("http://").append(ip).append(":").append(port)
                .append(realTimeDataUrl).append("?userId=").append(userId).append("&sessionId=").append(loginSessionId).append("&loginType=user&loginWay=interface&simple=true");
        logger.error("车辆信息请求接口：" + "http://" + ip + ":" + port + realTimeDataUrl);
        String resp = "";
        int retryNumber = 1;
        // retryNumber starts at 1 and is raised before each try, so at most three posts are sent,
        // and the log shows 2 for the first failed try.
        while (Strings.isNullOrEmpty(resp) && retryNumber <= 3) {
            try {
                retryNumber++;
                // Posts an empty body with a 5-second timeout.
                resp = HttpUtil.post(requestUrl.toString(), "", 5 * 1000);
            } catch (Exception e) {
                logger.error("请求车辆实时定位接口失败第：" + retryNumber + "次", e);
            }
        }

        // If all tries left resp empty, fastjson yields null and the else branch below runs.
        JSONObject jsonData = JSONObject.parseObject(resp);
        // rspCode "1" is treated as success.
        if (jsonData != null && "1".equals(jsonData.getString("rspCode"))) {
            JSONArray listData = jsonData.getJSONArray("list");
            if (listData != null) {
                logger.error("车辆数据获取成功,数据长度为：" + listData.size());
                return listData.toJavaList(GpsRealDataDTO.class);
            }
            // A success without a list returns null but keeps the session.
            return null;
        } else {
            logger.error("请求车辆实时定位接口失败，错误信息：" + (jsonData == null || jsonData.getString("rspDesc") == null ? "" : jsonData.getString("rspDesc")));
            // 会话可能已失效，下次重新登录
            lastLoginTime = 0L;
            return null;
        }
    }

    private String login() throws Exception {
        // 登录会话缓存30分钟
        if (System.currentTimeMillis() - lastLoginTime < 30 * 60 * 1000) {
            return sessionId;
        }
        StringBuilder requestUrl = new StringBuilder();
        // userId and password go in the query string of the login URL.
        requestUrl.append("http://").append(ip).append(":").append(port)
                .append(loginUrl).append("?userId=").append(userId).append("&password=").append(password).append("&loginType=user&loginWay=interface");
        String resp = "";
        int retryNumber = 1;
        while (Strings.isNullOrEmpty(resp) && retryNumber <= 3) {
            try {
                retryNumber++;
                resp = HttpUtil.post(requestUrl.toString(), "", 5 * 1000);
            } catch (Exception e) {
                logger.error("请求登陆接口失败第：" + retryNumber + "次", e);
            }
        }
        JSONObject result = JSONObject.parseObject(resp);
        if (result != null && "1".equals(result.getString("rspCode"))) {
            // The session and its timestamp are updated only on success, so a failed login keeps
            // lastLoginTime unchanged.
            sessionId = result.getString("sessionId");
            lastLoginTime = System.currentTimeMillis();
            return sessionId;
        }
        logger.error("请求登陆接口失败，错误信息：" + (result == null || result.getString("rspDesc") == null ? "" : result.getString("rspDesc")));
        // Thrown to getGpsRealData, which logs it and returns null.
        throw new Exception("登陆失败");
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;
    }
}
