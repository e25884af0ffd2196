/*
 * Wraps a pushed case-notice payload, unchanged, in a single message of type CASE_NOTICE stamped
 * with the current time.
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
 * @ClassName CaseNoticeServiceImpl
 * @Description: 案件通知
 */
@Slf4j
@Service("caseNotice")
public class CaseNoticeServiceImpl implements IPushDataService {
    /**
     * @param json
     * @return 维护协议json
     */
    @Override
    public List<MessageDataDTO> transfer2MessageData(String json) {
        log.info("caseNotice:"+json);
        MessageDataDTO messageDataDTO = new MessageDataDTO();
        messageDataDTO.setCode(MessageTypeEnum.CASE_NOTICE.getCode());
        messageDataDTO.setType(MessageTypeEnum.CASE_NOTICE.getType());
        messageDataDTO.setDate(System.currentTimeMillis());
        // The raw payload is stored without parsing, so any string, including malformed JSON,
        // passes through.
        messageDataDTO.setJsonData(json);
        // Exactly one message is always returned per call.
        return Lists.newArrayList(messageDataDTO);
    }
}
