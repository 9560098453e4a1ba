/*
 * Hands the plug-in base a new query service each time it is asked and adds no validator of its
 * own.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.opservice.elec.ElecBalanceStateQueryService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 查询电子余额对账单
 */
public class ElecBalanceStateQueryOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new ElecBalanceStateQueryService();
    }
}
