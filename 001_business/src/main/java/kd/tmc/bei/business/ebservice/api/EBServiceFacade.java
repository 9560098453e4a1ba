/*
 * Entry point that runs the electronic balance statement query through EBServiceExecutor.
 */
package kd.tmc.bei.business.ebservice.api;

import kd.tmc.bei.business.ebservice.service.detail.ElecBalanceQueryService;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.fbp.service.ebservice.service.EBServiceExecutor;

/**
 * 银企服务
 */
public class EBServiceFacade {

    /** 查询电子余额对账单并保存 */
    public ElecBalanceResult queryElecBalance(ElecBalanceQueryParam param) {
        // Builds a new service per call, so no state carries over between queries.
        return EBServiceExecutor.execute(new ElecBalanceQueryService(param));
    }
}
