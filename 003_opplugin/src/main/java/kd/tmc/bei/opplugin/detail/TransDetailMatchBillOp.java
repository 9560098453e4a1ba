/*
 * Gives the plug-in base a new match service on each call; no validator getter is overridden here.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.TransDetailMatchBillService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @Description 交易明细按对账标识码匹配资金单据
 */
public class TransDetailMatchBillOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new TransDetailMatchBillService();
    }
}
