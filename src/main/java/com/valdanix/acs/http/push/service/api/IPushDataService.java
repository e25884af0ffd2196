package com.valdanix.acs.http.push.service.api;

import com.valdanix.dts.common.dto.MessageDataDTO;

import java.util.List;

/**
 * A push channel: turns a pushed JSON payload into messages. Addressed by its bean name.
 */
public interface IPushDataService {

    List<MessageDataDTO> transfer2MessageData(String json);
}
