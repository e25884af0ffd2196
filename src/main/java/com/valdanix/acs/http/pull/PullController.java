/*
 * Routes each GET to one pull service chosen by bean name. Spring fills the map with every
 * IPullDataService bean, keyed by its bean name. Both endpoints look the path name up through
 * service, and the chosen service's own list of messages goes back as the JSON reply. An unknown
 * name ends the request with 404 before any service runs.
 */
package com.valdanix.acs.http.pull;

import com.valdanix.acs.http.pull.service.api.IPullDataService;
import com.valdanix.dts.common.dto.MessageDataDTO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * GET /pull/{name} calls pullData and GET /pull/{name}/hour calls pullDataHour on the pull service
 * whose bean name is {name}.
 */
@RestController
public class PullController {

    /**
     * Keyed by bean name, so renaming a service bean changes the URL that reaches it.
     */
    @Autowired
    private Map<String, IPullDataService> services;

    @GetMapping("/pull/{name}")
    public List<MessageDataDTO> pull(@PathVariable String name) {
        return service(name).pullData();
    }

    @GetMapping("/pull/{name}/hour")
    public List<MessageDataDTO> pullHour(@PathVariable String name) {
        return service(name).pullDataHour();
    }

    /**
     * The lookup is by the exact name given. A miss answers 404 rather than returning null to the
     * endpoints.
     */
    private IPullDataService service(String name) {
        IPullDataService service = services.get(name);
        if (service == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "unknown pull service " + name);
        }
        return service;
    }
}
