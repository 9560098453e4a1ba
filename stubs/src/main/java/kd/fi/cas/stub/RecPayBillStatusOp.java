// Stand-in for the cash-management app's pay/receive operations and their cancels: they reload the bills and move them between audited (C) and paid (D).
package kd.fi.cas.stub;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RecPayBillStatusOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean pay = "pay".equals(getOperateKey()) || "receivingrec".equals(getOperateKey());
        Object[] ids = Arrays.stream(e.getDataEntities()).map(DynamicObject::getPkValue).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, new DynamicObjectType(getEntityKey()));
        for (DynamicObject bill : bills) {
            bill.set("billstatus", pay ? "D" : "C");
        }
        SaveServiceHelper.save(bills);
    }
}
