/*
 * Routes a POSTed JSON body to one push channel. Spring maps every IPushDataService bean by its
 * bean name, and push looks up the path's channel. That channel parses the raw body into messages,
 * which come back as the reply. A channel name with no bean gives 404, and no service sees the
 * body.
 */
package com.valdanix.acs.http.push;

import com.valdanix.acs.http.push.service.api.IPushDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * POST /push/{channel}: hands the raw JSON body to the push service whose bean name is the channel.
 */
@RestController
public class PushController {

    /**
     * The URL segment must match a bean name exactly to reach a channel.
     */
    @Autowired
    private Map<String, IPushDataService> channels;

    @PostMapping("/push/{channel}")
    public List<MessageDataDTO> push(@PathVariable String channel, @RequestBody String json) {
        IPushDataService service = channels.get(channel);
        if (service == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "unknown channel " + channel);
        }
        return service.transfer2MessageData(json);
    }
}
