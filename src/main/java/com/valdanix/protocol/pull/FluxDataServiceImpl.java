/*
 * Pulls flow-station history readings from an HTTP service and turns each reading into a FLUX_REAL
 * message. pullData picks a time window and hands it to getHistoryDatas, which walks the
 * configured station codes one by one. For each station, getHistoryData sends one signed GET per
 * page and returns null on any failure. The returned readings are grouped by station code. Each
 * reading then becomes a FluxDataDTO serialized to JSON inside a MessageDataDTO. A station whose
 * request fails ends up with fewer readings or none, and the other stations are still queried.
 */
package com.valdanix.protocol.pull;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.dts.common.constant.RedisKeyConstant;
import com.valdanix.dts.common.dto.FluxDataDTO;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.VtxDataResDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.dts.common.util.TimeUtils;
import com.valdanix.tool.httpclient.HttpMethodName;
import com.valdanix.tool.httpclient.ParameterizedTypeReference;
import com.valdanix.tool.httpclient.Protocol;
import com.valdanix.tool.httpclient.VtxHttpClient;
import com.valdanix.tool.httpclient.credential.VtxCredential;
import com.valdanix.tool.httpclient.credential.VtxDefaultCredential;
import com.valdanix.tool.httpclient.request.VtxHttpRequest;
import com.valdanix.tool.httpclient.sign.VtxV1Signer;

import jakarta.annotation.Resource;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.assertj.core.util.DateUtil;
import org.assertj.core.util.Lists;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 获取流量监测数据
 */
@Service("fluxData")
public class FluxDataServiceImpl implements IPullDataService {

    private static Logger logger = LoggerFactory.getLogger(FluxDataServiceImpl.class);

    @Resource(name = "fluxDataSource")
    private DataSource dataSource;

    @Autowired
    private RedisTemplate redisTemplate;

    /**
     * Comma-separated station codes; each one is sent as the deviceId of its own query.
     */
    @Value("${fluxStationCodes}")
    private String fluxStationCodes;

    /**
     * Parsed into a URI on every request; a value that is not a valid URI makes each request fall
     * into the catch block and return null.
     */
    @Value("${Histroy.data.url}")
    private String HISTORY_DATA_URL;

    /**
     * Paired with a VtxV1Signer in every client built by getHistoryData, so each request is signed
     * with this key pair.
     */
    private VtxCredential credential = new VtxDefaultCredential("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

    @Override
    public List<MessageDataDTO> pullData() {
        // Start of the window comes from the Redis value under FLUX_REAL_DATA plus TIME; without
        // it, a day-based start from TimeUtils is used, and the window always ends now.
        String lastTime = (String)redisTemplate.opsForValue().get(RedisKeyConstant.FLUX_REAL_DATA + "TIME");
        String pattern_another = "yyyy-MM-dd HH:mm:ss.S";
        Long start = lastTime == null ? TimeUtils.getStartTime(System.currentTimeMillis(), TimeUtils.TimeEnum.DAY) : DateUtil.parse(lastTime).getTime();
        Long end = System.currentTimeMillis();
        // Only the factor code hydrological39 is requested, and its value is what ends up in
        // waterLevel.
        Map<String, List<VtxDataResDTO>> hisdatas = getHistoryDatas(fluxStationCodes, start, end, Lists.newArrayList("hydrological39"));
        List<MessageDataDTO> result = Lists.newArrayList();
        if (CollUtil.isNotEmpty(hisdatas)) {
            hisdatas.forEach((k, v) -> {
                if (CollUtil.isNotEmpty(v)) {
                    for (VtxDataResDTO data : v) {
                        FluxDataDTO fluxDataDTO = new FluxDataDTO();
                        // The map key is the station code, so every reading from one station
                        // carries the same pointCode.
                        fluxDataDTO.setPointCode(k);
                        if (data.getTime() != null) {
                            // Epoch milliseconds are read in the server's default zone and
                            // formatted with one fraction digit, so a reading at 12:30:05.123 has
                            // the time part 12:30:05.1.
                            fluxDataDTO.setReceivedTime(Instant.ofEpochMilli(data.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ofPattern(pattern_another)));
                        }
                        if (StringUtils.hasText(data.getValue())) {
                            // Double.valueOf throws NumberFormatException on non-numeric text,
                            // which is not caught here and ends pullData; blank values just leave
                            // waterLevel unset.
                            fluxDataDTO.setWaterLevel(Double.valueOf(data.getValue()));
                        }
                        String json = JSONObject.toJSONString(fluxDataDTO);
                        MessageDataDTO message = new MessageDataDTO();
                        message.setJsonData(json);
                        // The message date is the moment of conversion, not the reading time,
                        // which is held in receivedTime.
                        message.setDate(System.currentTimeMillis());
                        message.setCode(MessageTypeEnum.FLUX_REAL.getCode());
                        message.setType(MessageTypeEnum.FLUX_REAL.getType());
                        result.add(message);
                    }
                }
            });
        }
        logger.error("流量数据接入数据接入：" + new DateTime().toString());
        logger.error("流量数据接入数据长度：" + result.size());
        return result;
    }

    @Override
    public List<MessageDataDTO> pullDataHour() {
        // No hourly pull; returns null rather than an empty list.
        return null;
    }

    private Map<String, List<VtxDataResDTO>> getHistoryDatas (String fluxStationCodes, Long start, Long end, ArrayList<String> factors) {
        Map<String, List<VtxDataResDTO>> map = new HashMap<>();
        if (StringUtils.hasText(fluxStationCodes)) {
            // Codes are split on commas without trimming, so "A, B" queries " B" with a leading
            // space.
            for (String stationCode : Arrays.stream(fluxStationCodes.split(",")).collect(Collectors.toList())) {
                Long queryStart = start;
                Long queryEnd = end;
                QueryResult<VtxDataResDTO> datas = getHistoryData(stationCode, queryStart, queryEnd, factors);
                if (null != datas) {
                    // The first page's list is stored and later pages are appended to that same
                    // list through map.get, so it must accept additions.
                    map.put(stationCode, datas.getItems());
                    // 每页最多999条，满页时以最后一条的时间继续向前翻页
                    while (datas.getItems().size() == 999) {
                        // The next window keeps the same start and ends 1 ms before the time of
                        // item 998; for example, a last item at 1000000 gives a new end of 999999.
                        queryEnd = datas.getItems().get(998).getTime() - 1;
                        datas = getHistoryData(stationCode, queryStart, queryEnd, factors);
                        // A failed page stops paging for this station but keeps the pages already
                        // appended.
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
     * Always asks for page 1 with size 999; getHistoryDatas moves the end time instead of the page
     * index, and a full page of 999 items is what triggers another call.
     */
    private QueryResult<VtxDataResDTO> getHistoryData (String deviceCode, Long startDatetime, Long endDatetime, List<String> factorCodes) {
        VtxHttpRequest request = new VtxHttpRequest();
        request.withHttpMethod(HttpMethodName.GET);
        request.withParam("deviceId", deviceCode);
        request.withParam("startDatetime", String.valueOf(startDatetime));
        request.withParam("endDatetime", String.valueOf(endDatetime));
        request.withParams("factorCodes", factorCodes.toArray(new String[factorCodes.size()]));
        request.withParam("pageIndex", "1");
        request.withParam("pageSize", "999");
        try {
            request.withUri(new URI(HISTORY_DATA_URL));
            // A new client is built for each call, using the shared credential.
            VtxHttpClient client = new VtxHttpClient(credential, new VtxV1Signer(), Protocol.HTTP);
            Result<QueryResult<VtxDataResDTO>> result = client.execute(request, new ParameterizedTypeReference<Result<QueryResult<VtxDataResDTO>>>() { });
            // On success the paged payload is returned; on failure the service error is logged and
            // null returned.
            if (Result.isSuccess(result)) {
                return result.getRet();
            } else {
                logger.error("查询设备：{}历史数据失败，失败原因：{}", deviceCode, result.getErr());
                return null;
            }
        } catch (Exception e) {
            // Any exception, including a bad URI or a transport error, is logged and turned into
            // null.
            logger.error("查询设备：{}历史数据失败，失败原因：{}", deviceCode, e);
            return null;
        }
    }

}
