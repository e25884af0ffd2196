package com.valdanix.acs.http.pull.service.api;

import com.valdanix.dts.common.dto.MessageDataDTO;

import java.util.List;

/**
 * A pull service: reads its source and turns each record into messages. Addressed by its bean name.
 */
public interface IPullDataService {

    List<MessageDataDTO> pullData();

    List<MessageDataDTO> pullDataHour();
}
