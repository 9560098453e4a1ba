package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.validate.detail.TransDetailErrorDeleteValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class TransDetailErrorDeleteOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new TransDetailErrorDeleteValidator();
    }
}
