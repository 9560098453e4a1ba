/*
 * Hands the inherited TmcOperationServicePlugIn flow a new BalanceCheckErrorService on each
 * getBizOppService call and overrides nothing else.
 */
package kd.tmc.bei.opplugin.balance;

import kd.tmc.bei.business.opservice.balance.BalanceCheckErrorService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class BalanceCheckErrorOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new BalanceCheckErrorService();
    }
}
