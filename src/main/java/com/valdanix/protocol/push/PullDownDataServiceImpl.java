/*
 * Normalises data pulled from elsewhere into the common message form by wrapping the raw JSON in
 * one PULL_DOWN message stamped with the current time.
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
 * @ClassName PullDownDataServiceImpl
 * @Description: 拉取下来的数据格式转换统一
 */
@Slf4j
@Service("pullDownData")
public class PullDownDataServiceImpl implements IPushDataService {
    /**
     * @param json
     * @return 维护协议json
     */
    @Override
    public List<MessageDataDTO> transfer2MessageData(String json) {
        log.info("打印下拉接口内容：" +json);
        MessageDataDTO messageDataDTO = new MessageDataDTO();
        messageDataDTO.setCode(MessageTypeEnum.PULL_DOWN.getCode());
        messageDataDTO.setDate(System.currentTimeMillis());
        // The JSON is stored untouched, so its content is entirely the sender's format.
        messageDataDTO.setJsonData(json);
        messageDataDTO.setType(MessageTypeEnum.PULL_DOWN.getType());
        // Returns a one-element list on every call.
        return Lists.newArrayList(messageDataDTO);
    }
}
