/*
 * Pairs a validator and a business service, each built anew per call, which the plug-in base uses
 * for the cancel-match operation on receipt-and-payment details.
 */
package kd.tmc.bei.opplugin.recpaydetail;

import kd.tmc.bei.business.opservice.recpaydetail.RecPayCancelMatchOpService;
import kd.tmc.bei.business.validate.recpaydetail.RecPayCancelMatchOpValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @Description 收付明细-取消匹配
 */
public class RecPayCancelMatchOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new RecPayCancelMatchOpValidator();
    }

    @Override
    public ITmcBizOppService getBizOppService() {
        return new RecPayCancelMatchOpService();
    }
}
