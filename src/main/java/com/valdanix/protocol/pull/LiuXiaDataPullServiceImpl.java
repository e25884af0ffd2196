/*
 * Pulls water level and flow readings from the LiuXia HTTP service and turns them into messages.
 * pullData gets a token first and reuses it to fetch the station list, then requests one water
 * level per station. It requests one flux reading only for stations whose name starts with
 * WATER_LEVEL_PREFIX. Each water level yields a real and a history message, and each flux yields a
 * FLUX_REAL and a FLUX_STATION message, with station names and coordinates looked up by iccid.
 * pullDataHour delegates to pullData, so both schedules produce the same output.
 */
package com.valdanix.protocol.pull;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.FluxDataDTO;
import com.valdanix.dts.common.dto.FluxStationDTO;
import com.valdanix.dts.common.dto.LiuXiaFluxDTO;
import com.valdanix.dts.common.dto.LiuXiaHydrologyStationDTO;
import com.valdanix.dts.common.dto.LiuXiaWaterLevelDTO;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.WaterLevelResponseDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Strings;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 *  留下
 */
@Slf4j
@Service("liuXiaData")
public class LiuXiaDataPullServiceImpl implements IPullDataService {

    /**
     * 只有名称以此前缀开头的站点才下拉流量
     */
    public static final String WATER_LEVEL_PREFIX = "A";

    /**
     * Attempt limit shared by all four HTTP helpers, each retrying until it gets a non-empty body.
     */
    public static final int MAX_RETRY_TIMES = 3;

    /**
     * Endpoint names such as getToken are appended with no separator, so this value must carry any
     * trailing slash or path the service needs.
     */
    @Value("${liuXia.url:127.0.0.1}")
    private  String liuXiaUrl;

    @Value("${liuXia.userName:root}")
    private String liuXiaUserName;

    @Value("${liuXia.userPwd:123456}")
    private String liuXiaUserPwd;

    @Override
    public List<MessageDataDTO> pullData() {
        String token = getLiuXiaToken();
        List<LiuXiaHydrologyStationDTO> hydrologyList = getLiuXiaAllPointData(token);
        // Guava's uniqueIndex throws on a duplicate or null iccid, which aborts the whole pull.
        Map<String,LiuXiaHydrologyStationDTO> stationsMap = Maps.uniqueIndex(hydrologyList, LiuXiaHydrologyStationDTO::getIccid);
        List<MessageDataDTO> messageList = Lists.newArrayList();

        // Stations are queried one after another, each with up to three 20-second attempts.
        // Readings whose response has no "data" object come back null and are dropped here.
        List<LiuXiaWaterLevelDTO> waterLevelData = hydrologyList.stream()
                .map(h -> getLiuXiaWaterLevel(token, h))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        for (LiuXiaWaterLevelDTO waterLevel : waterLevelData) {
            WaterLevelResponseDTO waterLevelResponseDTO=new WaterLevelResponseDTO();
            // The Double reading is narrowed to float for the response DTO.
            waterLevelResponseDTO.setZ(waterLevel.getData().floatValue());
            // The station is found by the iccid carried in the reading, and the name and
            // coordinates below come from that station.
            waterLevelResponseDTO.setSTNM(stationsMap.get(waterLevel.getIccid()).getName());
            waterLevelResponseDTO.setTM(waterLevel.getTime());
            waterLevelResponseDTO.setSTCD(waterLevel.getIccid());
            // Coordinates arrive as strings, and a value that is not numeric throws
            // NumberFormatException out of pullData.
            waterLevelResponseDTO.setX(Float.valueOf(stationsMap.get(waterLevel.getIccid()).getLongitude()));
            waterLevelResponseDTO.setY(Float.valueOf(stationsMap.get(waterLevel.getIccid()).getLatitude()));

            MessageDataDTO realMessage = new MessageDataDTO();
            realMessage.setType(MessageTypeEnum.WATER_LEVEL_REAL.getType());
            realMessage.setCode(MessageTypeEnum.WATER_LEVEL_REAL.getCode());
            realMessage.setDate(System.currentTimeMillis());
            realMessage.setJsonData(JSONObject.toJSONString(waterLevelResponseDTO));
            messageList.add(realMessage);
            //历史存储
            MessageDataDTO hisMessage = new MessageDataDTO();
            hisMessage.setType(MessageTypeEnum.WATER_LEVEL_HIS.getType());
            hisMessage.setCode(MessageTypeEnum.WATER_LEVEL_HIS.getCode());
            hisMessage.setDate(System.currentTimeMillis());
            // The history message reuses the same JSON and differs only in its type, code and
            // timestamp.
            hisMessage.setJsonData(realMessage.getJsonData());
            messageList.add(hisMessage);
        }

        // Collectors.toMap throws on a duplicate iccid or a null reading, so each station must
        // report one non-null level.
        Map<String,Double> iccIdToWaterLevelMap = waterLevelData.stream().collect(
                Collectors.toMap(LiuXiaWaterLevelDTO::getIccid, LiuXiaWaterLevelDTO::getData));

        //只下拉A开头的站点的流量
        List<LiuXiaFluxDTO> fluxData = hydrologyList.stream()
                .filter(d -> d.getName().startsWith(WATER_LEVEL_PREFIX))
                .map(h -> getLiuXiaFlux(token, h))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        for (LiuXiaFluxDTO flux : fluxData) {
            FluxDataDTO fluxDataDTO = new FluxDataDTO();
            fluxDataDTO.setPointCode(flux.getIccid());
            // The timestamp gains a fractional-second field, so "yyyy-MM-dd 08:30:00" becomes
            // "yyyy-MM-dd 08:30:00.0". A time not in the input pattern throws
            // DateTimeParseException.
            String time = LocalDateTime.parse(flux.getTime(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S"));
            fluxDataDTO.setReceivedTime(time);
            //瞬时流量按小时计，换算为每秒流量
            double flowSpeed = flux.getInstant()/ TimeUnit.HOURS.toSeconds(1);
            fluxDataDTO.setFlowSpeed(flowSpeed);
            // A flux station with no water level reading gets a level of 0.
            fluxDataDTO.setWaterLevel(iccIdToWaterLevelMap.getOrDefault(flux.getIccid(), 0D));
            fluxDataDTO.setRealTimeFlux(0D);
            fluxDataDTO.setTemperature(0D);
            //存储流量为过去两分钟流量
            fluxDataDTO.setReportTimeFlux(flowSpeed * TimeUnit.MINUTES.toSeconds(2));

            String json = JSONObject.toJSONString(fluxDataDTO);

            MessageDataDTO message = new MessageDataDTO();
            message.setJsonData(json);
            message.setDate(System.currentTimeMillis());
            message.setCode(MessageTypeEnum.FLUX_REAL.getCode());
            message.setType(MessageTypeEnum.FLUX_REAL.getType());
            messageList.add(message);

            //流量站信息
            FluxStationDTO fluxStation = new FluxStationDTO();
            fluxStation.setCode(flux.getIccid());
            fluxStation.setName(stationsMap.get(flux.getIccid()).getName());
            fluxStation.setXx(Double.valueOf(stationsMap.get(flux.getIccid()).getLongitude()));
            fluxStation.setYy(Double.valueOf(stationsMap.get(flux.getIccid()).getLatitude()));

            MessageDataDTO fluxStationMessage = new MessageDataDTO();
            fluxStationMessage.setJsonData(JSONObject.toJSONString(fluxStation));
            fluxStationMessage.setDate(System.currentTimeMillis());
            fluxStationMessage.setCode(MessageTypeEnum.FLUX_STATION.getCode());
            fluxStationMessage.setType(MessageTypeEnum.FLUX_STATION.getType());
            messageList.add(fluxStationMessage);
        }

        return messageList;
    }

    /**
     * 获取留下流量
     */
    private LiuXiaFluxDTO getLiuXiaFlux(String token, LiuXiaHydrologyStationDTO h){
        String getFlowDataUrl=liuXiaUrl+"getFlowData?token="+token+"&iccid="+h.getIccid();
        String result = "";
        int i=1;
        // Stops at the first non-empty body. Exceptions are logged with the station name and
        // swallowed, so a failed attempt simply leads to the next one.
        while (Strings.isNullOrEmpty(result) && i <= MAX_RETRY_TIMES){
            try{
                i++;
                result = HttpRequest.post(getFlowDataUrl).timeout(20000).execute().body();
            }catch (Exception e){
                log.error("获取留下流量失败第：" + i + "次, 站点名称:" + h.getName(), e);
            }
        }
        // The reading is taken from the "data" object of the response. When that object is absent
        // the result is null, which the caller filters out.
        return Optional.ofNullable(result)
                .map(JSON::parseObject)
                .map(o -> o.getJSONObject("data"))
                .map(s -> s.toJavaObject(LiuXiaFluxDTO.class))
                .orElse(null);

    }

    /**
     * 获取留下水位
     */
    private LiuXiaWaterLevelDTO getLiuXiaWaterLevel(String token, LiuXiaHydrologyStationDTO h){
        String getLevelDataUrl=liuXiaUrl+"getLevelData?token="+token+"&iccid="+h.getIccid();
        String result = "";
        int i=1;
        while (Strings.isNullOrEmpty(result) && i <= MAX_RETRY_TIMES){
            try{
                i++;
                result = HttpRequest.post(getLevelDataUrl).timeout(20000).execute().body();
            }catch (Exception e){
                log.error("获取留下液位失败第：" + i + "次, 站点名称:" + h.getName(), e);
            }
        }
        // Same retry and parse pattern as getLiuXiaFlux, mapping the "data" object to a water
        // level DTO or to null.
        return Optional.ofNullable(result)
                .map(JSON::parseObject)
                .map(o -> o.getJSONObject("data"))
                .map(s -> s.toJavaObject(LiuXiaWaterLevelDTO.class))
                .orElse(null);

    }

    /**
     * 获取留下所有点位
     */
    private List<LiuXiaHydrologyStationDTO> getLiuXiaAllPointData(String token){
        //获取所有点位
        String getAllPointUrl=liuXiaUrl+"getAllPoint?token="+token;
        String result = "";
        int i=1;
        while (Strings.isNullOrEmpty(result) && i <= MAX_RETRY_TIMES){
            try{
                i++;
                result = HttpRequest.post(getAllPointUrl).timeout(20000).execute().body();
            }catch (Exception e){
                log.error("获取留下点位失败第：" + i + "次", e);
            }
        }
        // When the body is null or has no "data" array, the result is an empty list.
        return Optional.ofNullable(result)
                .map(JSON::parseObject)
                .map(o -> o.getJSONArray("data"))
                .map(a -> a.toJavaList(LiuXiaHydrologyStationDTO.class))
                .orElse(Lists.newArrayList());
    }

    /**
     * 获取留下token
     */
    private String getLiuXiaToken(){
        // The credentials travel as query parameters of a POST request.
        String getTokenUrl=liuXiaUrl+"getToken?username="+liuXiaUserName+"&password="+liuXiaUserPwd;
        String result = "";
        int i=1;
        while (Strings.isNullOrEmpty(result) && i <= MAX_RETRY_TIMES){
            try{
                i++;
                result = HttpRequest.post(getTokenUrl).timeout(20000).execute().body();
            }catch (Exception e){
                log.error("获取留下token失败第：" + i + "次", e);
            }
        }
        // The token is the "data" string of the response. It is null when that field is absent,
        // and callers then concatenate "null" into their URLs.
        return Optional.ofNullable(result)
                .map(JSON::parseObject)
                .map(o -> o.getString("data"))
                .orElse(null);

    }

    @Override
    public List<MessageDataDTO> pullDataHour() {

        // The hourly pull performs a full pull with the same four request stages.
        return pullData();
    }
}
