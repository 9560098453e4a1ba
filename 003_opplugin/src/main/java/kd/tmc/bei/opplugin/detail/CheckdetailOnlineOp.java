/*
 * Hands the TmcOperationServicePlugIn base class a new CheckdetailOnlineService to run as this
 * operation's business service on each call.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.CheckdetailOnlineService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 余额核对：所选行联机查询余额
 */
public class CheckdetailOnlineOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new CheckdetailOnlineService();
    }
}
