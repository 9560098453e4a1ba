/*
 * Pairs SyncAutoBalanceValdator with SyncAutoBalanceService for the balance regeneration
 * operation. Each getBizOppValidator or getBizOppService call builds a new instance for the
 * inherited TmcOperationServicePlugIn flow.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.SyncAutoBalanceService;
import kd.tmc.bei.business.validate.detail.SyncAutoBalanceValdator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 账户余额补生成
 */
public class SyncAutoBalanceOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new SyncAutoBalanceValdator();
    }

    @Override
    public ITmcBizOppService getBizOppService() {
        return new SyncAutoBalanceService();
    }
}
