package com.valdanix.dts.common.dto;

import lombok.Data;

/**
 * A message handed on to the data center: its code and type (MessageTypeEnum), its date in millis and the record as JSON.
 */
@Data
public class MessageDataDTO {
    private String code;
    private String type;
    private Long date;
    private String jsonData;
}
