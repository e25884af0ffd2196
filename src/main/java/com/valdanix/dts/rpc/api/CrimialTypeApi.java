package com.valdanix.dts.rpc.api;

import com.valdanix.dts.common.api.Result;
import com.valdanix.dts.common.dto.CrimialTypeDTO;

import java.util.List;

import org.springframework.web.service.annotation.GetExchange;

/**
 * The DTS server's river case types; the client is made in ProtocolConfig against dts.url.
 */
public interface CrimialTypeApi {

    @GetExchange("/crimialType/listAll")
    Result<List<CrimialTypeDTO>> listAll();
}
