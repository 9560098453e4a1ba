/*
 * Returns a new BalanceMissgingRepairService on each getBizOppService call, so the inherited
 * TmcOperationServicePlugIn flow runs that service; no validator is overridden.
 */
package kd.tmc.bei.opplugin.balance;

import kd.tmc.bei.business.opservice.balance.BalanceMissgingRepairService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class BalanceMissingRepairOp extends TmcOperationServicePlugIn {
    // 余额补生成
    @Override
    public ITmcBizOppService getBizOppService() {
        return new BalanceMissgingRepairService();
    }
}
