/*
 * Both ids go to a single delete call, so the platform decides row by row which to remove. A row
 * counts as deleted when loadSingle returns null for its id afterwards. Messages are read from
 * getAllErrorOrValidateInfo, each tagged with its row's primary key.
 */
package kd.tmc.bei.example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the host's part: saves two transaction details, runs the delete of the error handling as the
 * platform would, and prints what is left and the messages.
 */
public class Main {

    public static void main(String[] args) {
        DynamicObject deletable = detail("DETAIL-1", "0", "D", false);
        DynamicObject claimed = detail("DETAIL-2", "3", "A", true);
        Object[] ids = {deletable.getPkValue(), claimed.getPkValue()};

        OperationResult result = OperationServiceHelper.executeOperate("delete", "bei_transdetail", ids, OperateOption.create());

        for (DynamicObject d : new DynamicObject[]{deletable, claimed}) {
            boolean gone = BusinessDataServiceHelper.loadSingle(d.getPkValue(), "bei_transdetail") == null;
            System.out.println(d.getString("detailid") + ": " + (gone ? "deleted" : "kept"));
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  message for " + info.getPkValue() + ": " + info.getMessage());
        }
    }

    /**
     * Sets only detailid, receredtype, errortype and isreced before saving. The two rows in main
     * differ in all three of the last values.
     */
    private static DynamicObject detail(String detailId, String receredtype, String errortype, boolean isreced) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bei_transdetail");
        d.set("detailid", detailId);
        d.set("receredtype", receredtype);
        d.set("errortype", errortype);
        d.set("isreced", isreced);
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }
}
