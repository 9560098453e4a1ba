/*
 * Hands the TmcOperationServicePlugIn base class a new DetailDownScheduleService to run as this
 * operation's business service on each call.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.DetailDownScheduleService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 调度：下载账户交易明细
 */
public class DetailDownScheduleOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new DetailDownScheduleService();
    }
}
