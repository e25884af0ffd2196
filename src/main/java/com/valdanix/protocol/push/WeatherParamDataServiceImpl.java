/*
 * Converts a pushed weather payload into one WEATHER_PARAM message. It parses the JSON into
 * WeatherParamDTO and replaces the wind-direction code in its field data with the text from
 * WindDirectionEnum. It then re-serialises the whole object as the message body. A payload without
 * field data produces no message at all.
 */
package com.valdanix.protocol.push;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.acs.http.push.service.api.IPushDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.dto.WeatherFieldData;
import com.valdanix.dts.common.dto.WeatherParamDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;
import com.valdanix.dts.common.enums.WindDirectionEnum;

import java.util.List;

import org.assertj.core.util.Lists;
import org.springframework.stereotype.Service;

/**
 * @ClassName WeatherParamDataServiceImpl
 * @Description: 气象数据渠道
 */
@Service("sheyue")
public class WeatherParamDataServiceImpl implements IPushDataService {


    @Override
    public List<MessageDataDTO> transfer2MessageData(String json) {
        MessageDataDTO messageData = new MessageDataDTO();
        messageData.setCode(MessageTypeEnum.WEATHER_PARAM.getCode());
        messageData.setType(MessageTypeEnum.WEATHER_PARAM.getType());
        messageData.setDate(System.currentTimeMillis());

        // The payload is parsed into the typed DTO so that the wind direction can be rewritten
        // before the object is serialised again.
        JSONObject jsonObject = JSONObject.parseObject(json);
        WeatherParamDTO weatherParam = jsonObject.toJavaObject(WeatherParamDTO.class);
        // Without field data there is nothing to translate, so an empty list is returned and the
        // prepared message is discarded.
        if(weatherParam.getFieldData() == null){
            return Lists.newArrayList();
        }
        WeatherFieldData newFieldData = weatherParam.getFieldData();
        // 翻译风向
        newFieldData.setWINDIR(WindDirectionEnum.getStrByCode(newFieldData.getWINDIR()));
        messageData.setJsonData(JSONObject.toJSONString(weatherParam));
        return Lists.newArrayList(messageData);
    }
}
