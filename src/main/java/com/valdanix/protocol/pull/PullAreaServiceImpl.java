/*
 * Logs into the city patrol service to get a token and pulls the list of areas visible to the
 * configured account, emitting one PULL_AREA message per area. getToken is public and the other
 * pull services call it before each request, so every request made by these services is preceded
 * by its own login.
 */
package com.valdanix.protocol.pull;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.PullAreaDTO;
import com.valdanix.dts.common.dto.ResultAreaDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.protocol.util.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Lists;
import org.assertj.core.util.Strings;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service("pullArea")
@Slf4j
public class PullAreaServiceImpl implements IPullDataService {

    @Autowired
    private RedisTemplate redisTemplate;

    @Value("${cityPatrolUrl.url}")
    private String cityUrl;

    /**
     * Sent as the tel parameter of the login request.
     */
    @Value("${cityPatrolUrl.account}")
    private String account;

    @Override
    public List<MessageDataDTO> pullData() {
        String url = cityUrl + "/bsp/searchAreasByUser.do";
        String result = "";
        // Allows up to three attempts: i rises from 1 to 2, 2 to 3 and 3 to 4 before each call, so
        // a failed first attempt logs 2 and the loop stops once i reaches 4. An empty response
        // without an exception also triggers a retry.
        int i = 1;
        while (Strings.isNullOrEmpty(result) && i <= 3) {
            try {
                i += 1;
                log.info("打印url==============" + url);
                // getToken runs inside each attempt and itself tries up to three logins, so one
                // area pull can make up to nine login requests alongside its three area requests.
                result = HttpUtils.sendGet(url, getToken());
            } catch (Exception e) {
                log.info("获取区域信息失败第：" + i + "次", e);
            }
        }
        log.info("区域下拉信息获取成功：" + new DateTime().toString());
        if (!Strings.isNullOrEmpty(result)) {
            ResultAreaDTO resultDTO = JSONObject.parseObject(result, ResultAreaDTO.class);
            List<PullAreaDTO> pullAreaDTOList = Optional.ofNullable(resultDTO.getList()).orElse(Lists.newArrayList());
            List<MessageDataDTO> messageList = Lists.newArrayList();
            for (PullAreaDTO pullAreaDTO : pullAreaDTOList) {
                MessageDataDTO realMessage = new MessageDataDTO();
                realMessage.setType(MessageTypeEnum.PULL_AREA.getType());
                realMessage.setCode(MessageTypeEnum.PULL_AREA.getCode());
                realMessage.setDate(System.currentTimeMillis());
                realMessage.setJsonData(JSONObject.toJSONString(pullAreaDTO));
                messageList.add(realMessage);
            }
            log.info("区域下拉信息获取成功：获取数据长度为：" + messageList.size());
            return messageList;
        } else {
            log.info("区域下拉信息获取数据长度为零");
            // Failure after all attempts yields an empty list, not null.
            return Lists.newArrayList();
        }
    }

    /**
     * Returns null when all three login attempts return nothing or throw; callers then pass that
     * null on as the token.
     */
    public String getToken() {
        String url = cityUrl + "/login/auth.do";
        String result = "";
        int i = 1;
        Map<String, Object> paramMap = new HashMap<>(5);
        paramMap.put("tel", account);
        while (Strings.isNullOrEmpty(result) && i <= 3) {
            try {
                i += 1;
                // Uses the hutool GET helper with the account as a query parameter and a 5000 ms
                // timeout.
                result = HttpUtil.get(url, paramMap, 5000);
            } catch (Exception e) {
                log.info("获取区域信息失败第：" + i + "次", e);
            }
        }
        String token = null;
        if (!Strings.isNullOrEmpty(result)) {
            // Only the token field of the login response is used.
            UserInfoDTO userInfoDTO = JSONObject.parseObject(result).toJavaObject(UserInfoDTO.class);
            token = userInfoDTO.getToken();
        }
        return token;
    }

    /**
     * Returns null rather than an empty list.
     */
    @Override
    public List<MessageDataDTO> pullDataHour() {
        return null;
    }
}
