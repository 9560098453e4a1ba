/*
 * Rejects each state-change document whose newstate is null or equal to the linked pay bill's
 * current bankpaystate, adding one error message per rejected document.
 */
package kd.tmc.bei.business.validate.banktrans;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * <p>付款单修改状态校验器类</p>
 * <p>业务描述:付款单-修改状态,保存前校验所选付款单的付款状态确有变更</p>
 */
public class UpdateStateBeforeSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankpaybill");
        selector.add("newstate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject bankPayBill = bill.getDynamicObject("bankpaybill");
            // For example, a pay bill in state A with newstate A gives an error. A null newstate
            // also errors, and is checked first so equals is never called on null. The pay bill is
            // read from the loaded reference, not reloaded.
            if (bill.getString("newstate") == null || bill.getString("newstate").equals(bankPayBill.getString("bankpaystate"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款状态未变更", "UpdateStateBeforeSubmitValidator_0", "tmc-bei-business", new Object[0]));
            }
        }
    }
}
