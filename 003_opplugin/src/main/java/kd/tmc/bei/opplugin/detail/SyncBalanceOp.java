/*
 * Hands the TmcOperationServicePlugIn base class a new SyncBalanceService to run as this
 * operation's business service on each call.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.SyncBalanceService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 联机同步余额
 */
public class SyncBalanceOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new SyncBalanceService();
    }
}
