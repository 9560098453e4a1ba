/*
 * Supplies a new UpdateStateSubmitService as the business service for the status-change submit; no
 * validator is overridden, and the rest comes from TmcOperationServicePlugIn.
 */
package kd.tmc.bei.opplugin.banktrans;

import kd.tmc.bei.business.opservice.banktrans.UpdateStateSubmitService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @Description 支付单-修改状态
 */
public class PayBillUpdateStatSubmitOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new UpdateStateSubmitService();
    }
}
