/*
 * Applies state-change documents to their bank pay bills. For each document it loads the linked
 * bei_bankpaybill, stores the bill's current bankpaystate in the document's oldstate, then
 * overwrites bankpaystate with newstate. Pay bills are saved before the documents.
 */
package kd.tmc.bei.business.opservice.banktrans;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * <p>付款单修改状态提交服务</p>
 * <p>业务描述:记下付款单原付款状态,改为修改状态单上的新状态</p>
 */
public class UpdateStateSubmitService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankpaybill");
        selector.add("newstate");
        selector.add("oldstate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> bankPayBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            DynamicObject bankPayBill = BusinessDataServiceHelper.loadSingle(bill.getLong("bankpaybill.id"), "bei_bankpaybill");
            // The current state must be captured before it is overwritten below, because
            // UpdateStateUnSubmitService restores the pay bill from this field.
            bill.set("oldstate", bankPayBill.getString("bankpaystate"));
            bankPayBill.set("bankpaystate", bill.getString("newstate"));
            bankPayBills.add(bankPayBill);
        }
        SaveServiceHelper.save(bankPayBills.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dataEntities);
    }
}
