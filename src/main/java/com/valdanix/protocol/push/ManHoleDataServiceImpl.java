/*
 * Wraps a pushed manhole water-level payload, unchanged, in a single MANHOLE_WATER_LEVEL message
 * stamped with the current time.
 */
package com.valdanix.protocol.push;

import com.valdanix.acs.http.push.service.api.IPushDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.Lists;
import org.springframework.stereotype.Service;

/**
 * @ClassName ManHoleDataServiceImpl
 * @Description: 井盖水位数据推送
 */
@Slf4j
@Service("anzhibo")
public class ManHoleDataServiceImpl implements IPushDataService {
    /**
     * @param json
     * @return 维护协议json
     */
    @Override
    public List<MessageDataDTO> transfer2MessageData(String json) {
        log.info("manHoleData："+json);

        MessageDataDTO messageData = new MessageDataDTO();
        messageData.setCode(MessageTypeEnum.MANHOLE_WATER_LEVEL.getCode());
        messageData.setType(MessageTypeEnum.MANHOLE_WATER_LEVEL.getType());
        messageData.setDate(System.currentTimeMillis());
        // No parsing or validation is done here; the JSON text is forwarded exactly as received.
        messageData.setJsonData(json);
        // Always returns a one-element list.
        return Lists.newArrayList(messageData);
    }


}
