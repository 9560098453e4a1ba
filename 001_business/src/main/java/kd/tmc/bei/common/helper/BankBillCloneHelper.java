/*
 * Builds a new draft copy of a bank pay, agent-pay or transfer bill so that a failed payment can
 * be paid again. The three public methods differ only in which head field holds the pay state
 * (bankpaystate or paystate). All of them delegate to one private copy routine. The isCommitBe and
 * isBankBillAudit flags do not change the copy.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * <p>银行单据复制帮助类</p>
 * <p>业务描述:失败重付时按原银行单据生成新的暂存单据,已付款的分录不再重付</p>
 */
public class BankBillCloneHelper {

    /**
     * 银行付款单。isCommitBe/isBankBillAudit tell how the clone is processed after it is signed
     * (RepaySignExecutor); the copy itself is the same either way.
     */
    public static DynamicObject cloneBankPayBill(DynamicObject bankPayBill, boolean isCommitBe, boolean isBankBillAudit) {
        return cloneBankBill(bankPayBill, "bankpaystate");
    }

    /**
     * 银行代发单,参数同上
     */
    public static DynamicObject cloneBankAgentBill(DynamicObject bankAgentBill, boolean isCommitBe, boolean isBankBillAudit) {
        return cloneBankBill(bankAgentBill, "paystate");
    }

    /**
     * 银行上划单/下拨单
     */
    public static DynamicObject cloneBankTransBill(DynamicObject bankTransBill) {
        return cloneBankBill(bankTransBill, "paystate");
    }

    private static DynamicObject cloneBankBill(DynamicObject bankBill, String payStateKey) {
        // Copies the bill. The steps that follow reset the fields that must not carry over from
        // the source.
        DynamicObject bill = OrmUtils.clone(bankBill, false, true);
        bill.set("billno", null);
        bill.set("billstatus", BillStatusEnum.SAVE.getValue());
        bill.set(payStateKey, BeBillStatusEnum.OP.getValue());
        // Stores the source bill's primary key so the copy can be traced back to the bill it
        // repays.
        bill.set("lastsourcebillid", bankBill.getPkValue());
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
        // Entries whose status is TS are dropped, and every remaining entry is reset to OP. For
        // example, entries TS, OP, TS leave one entry, set to OP.
        entrys.removeIf(entry -> BeBillStatusEnum.TS.getValue().equals(entry.getString("status")));
        entrys.forEach(entry -> entry.set("status", BeBillStatusEnum.OP.getValue()));
        return bill;
    }
}
