/*
 * Contributes only a validator, built anew on each call, to the plug-in base; no business service
 * getter is overridden here.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.validate.elec.ElecBalanceStateMatchValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 电子余额对账单匹配前校验
 */
public class ElecBalanceStateMatchOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ElecBalanceStateMatchValidator();
    }
}
