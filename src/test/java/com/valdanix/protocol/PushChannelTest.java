/*
 * Checks the push channels through the web layer by sending a JSON payload under a channel name
 * and inspecting the MessageDataDTO list that comes back. It covers channels that pass the payload
 * through untouched, the weather channel that rewrites one field, and names that no handler
 * serves.
 */
package com.valdanix.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdanix.dts.common.dto.MessageDataDTO;
import com.valdanix.dts.common.enums.MessageTypeEnum;

import java.util.List;

import org.junit.jupiter.api.Test;

class PushChannelTest extends JobTestSupport {

    @Test
    void rawChannelsWrapThePayloadUnchanged() throws Exception {
        // One payload is reused on all three channels, so each check compares against the same
        // exact string, decimal number included.
        String payload = "{\"id\":\"n1\",\"level\":1.25}";
        assertRaw(MessageTypeEnum.CASE_NOTICE, push("caseNotice", payload), payload);
        assertRaw(MessageTypeEnum.MANHOLE_WATER_LEVEL, push("anzhibo", payload), payload);
        assertRaw(MessageTypeEnum.PULL_DOWN, push("pullDownData", payload), payload);
    }

    /**
     * A raw channel must yield exactly one message of the given kind whose JSON is the payload
     * verbatim and whose date is positive.
     */
    private static void assertRaw(MessageTypeEnum kind, List<MessageDataDTO> messages, String payload) {
        assertEquals(1, messages.size());
        assertKind(kind, messages.get(0));
        assertEquals(payload, messages.get(0).getJsonData());
        assertTrue(messages.get(0).getDate() > 0);
    }

    @Test
    void weatherTranslatesTheWindDirection() throws Exception {
        // Only WINDIR is translated to its Chinese name; TEMP and deviceCode must come through
        // exactly as sent.
        List<MessageDataDTO> messages = push("sheyue", "{\"deviceCode\":\"W01\",\"fieldData\":{\"TEMP\":\"12.5\",\"WINDIR\":\"NE\"}}");
        assertEquals(1, messages.size());
        assertKind(MessageTypeEnum.WEATHER_PARAM, messages.get(0));
        assertEquals("W01", record(messages.get(0)).getString("deviceCode"));
        assertEquals("东北风", record(messages.get(0)).getJSONObject("fieldData").getString("WINDIR"));
        assertEquals("12.5", record(messages.get(0)).getJSONObject("fieldData").getString("TEMP"));
    }

    @Test
    void weatherWithoutFieldDataGivesNoMessage() throws Exception {
        // A weather payload without a fieldData object yields an empty list rather than a message.
        assertEquals(List.of(), push("sheyue", "{\"deviceCode\":\"W01\"}"));
    }

    @Test
    void unknownNamesAnswer404() throws Exception {
        // Every route shape, namely push, pull, and pull with a trailing segment, must answer 404
        // for an unknown name.
        mvc.perform(post("/push/nowhere").content("{}")).andExpect(status().isNotFound());
        mvc.perform(get("/pull/nowhere")).andExpect(status().isNotFound());
        mvc.perform(get("/pull/nowhere/hour")).andExpect(status().isNotFound());
    }
}
