/*
 * Adds UpdateStateBeforeSubmitValidator to the inherited TmcOperationServicePlugIn flow for the
 * pay bill status-change save; no business service is overridden, so this plug-in only adds
 * validation.
 */
package kd.tmc.bei.opplugin.banktrans;

import kd.tmc.bei.business.validate.banktrans.UpdateStateBeforeSubmitValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @Description 支付单-修改状态
 */
public class PayBillUpdateStatSaveOp extends TmcOperationServicePlugIn {
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new UpdateStateBeforeSubmitValidator();
    }
}
