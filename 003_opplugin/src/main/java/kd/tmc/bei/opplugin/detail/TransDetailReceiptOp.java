/*
 * Fills the operation result message with the id of an electronic receipt whose match entry points
 * at a selected transaction detail, one query per detail.
 */
package kd.tmc.bei.opplugin.detail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 离线明细联查回单：操作结果的消息为所选明细所匹配的电子回单主键，列表据此打开回单
 */
public class TransDetailReceiptOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject detail : e.getDataEntities()) {
            DynamicObject receipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id",
                    new QFilter("matchdetailentry.e_transdetailid", "=", detail.getPkValue()).toArray());
            // With several details selected, each receipt found overwrites the message, so the
            // last matched detail wins; a detail without a receipt leaves the message unchanged.
            if (receipt != null) {
                getOperationResult().setMessage(receipt.getString("id"));
            }
        }
    }
}
