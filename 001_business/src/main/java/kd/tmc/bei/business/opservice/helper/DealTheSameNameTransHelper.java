/*
 * Undoes the entry of the counterpart details of same-name transfers. Given the details being
 * cancelled and a bill type, it finds other bei_transdetail_cas rows that point at them through
 * samenamedetailid and were entered on that bill type. It resets them to pending, clears their
 * entry fields and their link, and saves them.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 同名转账：按规则入账时，同一笔同名转账的另一方交易明细（samenamedetailid 互指）随之入账到同一类单据
 */
public class DealTheSameNameTransHelper {

    /** Puts the other side of each detail's same-name transfer, entered on a bill of that type, back to pending. */
    public static void dealCancleRuleSameNameTrans(List<DynamicObject> details, String billType) {
        List<Long> ids = details.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // The id not-in condition keeps details that are themselves in the input list from being
        // reset here, even when they point at each other.
        DynamicObject[] others = BusinessDataServiceHelper.load("bei_transdetail_cas",
                "id,samenamedetailid,recedbilltype,receredtype,receredway,recedbillnumber,recedbillentry",
                new QFilter[]{new QFilter("samenamedetailid", "in", ids), new QFilter("id", "not in", ids),
                        new QFilter("recedbilltype", "=", billType)});
        for (DynamicObject other : others) {
            other.set("receredtype", ReceredtypeEnum.Pending.getValue());
            other.set("receredway", null);
            other.set("recedbillnumber", null);
            other.set("samenamedetailid", 0L);
            other.getDynamicObjectCollection("recedbillentry").clear();
        }
        SaveServiceHelper.save(others);
    }
}
