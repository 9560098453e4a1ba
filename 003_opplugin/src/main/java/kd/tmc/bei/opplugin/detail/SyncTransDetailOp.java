/*
 * Hands the TmcOperationServicePlugIn base class a new SyncTranDetailService to run as this
 * operation's business service on each call.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.SyncTranDetailService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 联机同步交易明细
 */
public class SyncTransDetailOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new SyncTranDetailService();
    }
}
