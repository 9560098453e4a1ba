/*
 * Undoes receipt matching inside the operation transaction, after the validator returned by
 * getBizOppValidator has run. Each selected receipt gives up the detail ids of its match entries,
 * which are then cleared, and the receipt is flagged unmatched. The collected details are loaded
 * and flagged as not matched to a receipt, and receipts and details are saved.
 */
package kd.tmc.bei.opplugin.elec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.validate.elec.ElectReceiptCancelMatchValidate;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 电子回单取消匹配：移除匹配分录，回单与交易明细改为未匹配
 */
public class ElectReceiptCancelMatchOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ElectReceiptCancelMatchValidate();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        List<Long> detailIds = new ArrayList<>();
        for (DynamicObject receipt : e.getDataEntities()) {
            DynamicObjectCollection matchdetailentry = receipt.getDynamicObjectCollection("matchdetailentry");
            // The ids must be read before the clear on the next line, which empties the collection
            // they come from.
            matchdetailentry.forEach(entry -> detailIds.add(entry.getLong("e_transdetailid")));
            matchdetailentry.clear();
            receipt.set("ismatch", Boolean.FALSE);
        }
        // Only id and the receipt flag are loaded, since that flag is the one field changed on the
        // details.
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail", "id,ismatchereceipt", new QFilter[]{new QFilter("id", "in", detailIds)});
        for (DynamicObject detail : details) {
            detail.set("ismatchereceipt", Boolean.FALSE);
        }
        // Receipts and details are saved in two separate calls within the same operation
        // transaction.
        SaveServiceHelper.save(e.getDataEntities());
        SaveServiceHelper.save(details);
    }
}
