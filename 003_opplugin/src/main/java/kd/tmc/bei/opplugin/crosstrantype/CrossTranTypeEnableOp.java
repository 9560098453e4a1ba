/*
 * Adds CrossTranTypeEnableValidator to the inherited TmcOperationServicePlugIn flow for enabling a
 * cross-bank transaction type. getBizOppService returns null, so this plug-in supplies a validator
 * and no business service object.
 */
package kd.tmc.bei.opplugin.crosstrantype;

import kd.tmc.bei.business.validate.crosstrantype.CrossTranTypeEnableValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @Description: 跨行交易类型插件-启用
 */
public class CrossTranTypeEnableOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new CrossTranTypeEnableValidator();
    }

    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }
}
