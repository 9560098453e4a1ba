/*
 * Wires the offline-detail save operation to the plug-in base by handing it a validator for the
 * imported details and a business service for the save work, each created as a new object on every
 * call.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.DetailImportSaveService;
import kd.tmc.bei.business.validate.detail.DetailImportSaveValdator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 离线明细保存：校验引入的交易明细，保存后自动生成余额
 */
public class TransDetailImportSaveOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new DetailImportSaveValdator();
    }

    @Override
    public ITmcBizOppService getBizOppService() {
        return new DetailImportSaveService();
    }
}
