/*
 * Checks cancelentry on received details (bei_intelrec). A successful cancel is expected to reset
 * the detail to receredtype 0, clear both the header bill link and recedbillentry, and delete a
 * generated receipt bill still at status A. A row without its own bill instead resets the pay-side
 * row that names it through samenamedetailid. All refusal rules are checked in one call with six
 * rows, reading each row's messages separately. Rows with datasource fromifm pass only when the
 * ifm parameter ifm001 is set for the row's company.
 */
package kd.tmc.bei.opplugin.workbench;

import static kd.tmc.bei.opplugin.detail.ImportFixture.ids;
import static kd.tmc.bei.opplugin.detail.ImportFixture.messages;
import static kd.tmc.bei.opplugin.detail.ImportFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

class RecCancelEnterOpTest {
    private static final String ACCOUNTED = ReceredtypeEnum.ACCOUNTED.getValue();

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * All given rows go through one call. The rule test relies on every row getting its own
     * messages from that single result.
     */
    private static OperationResult cancelEntry(DynamicObject... details) {
        return OperationServiceHelper.executeOperate("cancelentry", "bei_intelrec", ids(details), OperateOption.create());
    }

    @Test
    void backfillsTheBillEntryThenCancelsTheEntryAndDeletesTheGeneratedBill() {
        // Only the header fields link this detail to R001. After the cancel, the test expects no
        // recedbillentry rows and no bill number. It also expects R001, whose sourcebillid is this
        // detail, to be deleted.
        DynamicObject detail = save("bei_intelrec", "billno", "D1", "receredtype", ACCOUNTED, "receredway", "rule",
                "creditamount", new BigDecimal("100"), "recedbilltype", "cas_recbill", "recedbillnumber", "R001");
        DynamicObject bill = save("cas_recbill", "billno", "R001", "billstatus", "A", "sourcebillid", detail.getPkValue());
        OperationResult result = cancelEntry(detail);
        assertTrue(result.isSuccess());
        DynamicObject d = BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "bei_intelrec");
        assertEquals("0", d.getString("receredtype"));
        assertNull(d.getString("recedbillnumber"));
        assertTrue(d.getDynamicObjectCollection("recedbillentry").isEmpty());
        assertNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill"));
    }

    @Test
    void aRowWithoutBillCancelsTheOtherSideOfItsSameNameTransferOnTheReceiptSide() {
        DynamicObject detail = save("bei_intelrec", "billno", "D1", "receredtype", ACCOUNTED, "receredway", "rule");
        // The pay-side row points back with samenamedetailid and names cas_recbill. So cancelling
        // D1, which has no bill of its own, is expected to reset D2 to receredtype 0 as well.
        DynamicObject otherSide = save("bei_intelpay", "billno", "D2", "receredtype", ACCOUNTED, "receredway", "rule",
                "recedbilltype", "cas_recbill", "samenamedetailid", detail.getPkValue());
        assertTrue(cancelEntry(detail).isSuccess());
        assertEquals("0", BusinessDataServiceHelper.loadSingle(otherSide.getPkValue(), "bei_intelpay").getString("receredtype"));
    }

    @Test
    void rejectsRowsByEachRule() {
        DynamicObject pending = save("bei_intelrec", "billno", "D1", "receredtype", "0", "receredway", "rule");
        // receredway automatch is refused here. Only the start of the message is checked, so its
        // tail is not fixed by this test.
        DynamicObject matched = save("bei_intelrec", "billno", "D2", "receredtype", ACCOUNTED, "receredway", "automatch");
        DynamicObject audited = save("bei_intelrec", "billno", "D3", "receredtype", ACCOUNTED, "receredway", "rule");
        // D3's bill is at status C. It must survive the refused cancel, which the last assertion
        // checks.
        DynamicObject bill = save("cas_recbill", "billno", "R003", "billstatus", "C", "sourcebillid", audited.getPkValue());
        AutoMatchHelper.setRecedBillEntry(audited, "cas_recbill", "R003", (Long) bill.getPkValue(), 0L, null, BigDecimal.ONE);
        save(audited);
        DynamicObject claimed = save("bei_intelrec", "billno", "D4", "receredtype", ACCOUNTED, "receredway", "rule",
                "claimnoticebillno", "CN4");
        // The claim bill is found by matching the detail's claimnoticebillno CN4 against the
        // bill's claimno.
        save("cas_claimbill", "claimno", "CN4", "claimtype", "1");
        DynamicObject fromIfm = save("bei_intelrec", "billno", "D5", "receredtype", ACCOUNTED, "receredway", "rule",
                "datasource", "fromifm");
        DynamicObject paid = save("bei_intelrec", "billno", "D6", "receredtype", ACCOUNTED, "receredway", "rule",
                "recedbilltype", "cas_paybill", "recedbillnumber", "P006");
        save("cas_paybill", "billno", "P006", "billstatus", "C");
        OperationResult result = cancelEntry(pending, matched, audited, claimed, fromIfm, paid);
        assertEquals("只有“已入账”状态的交易明细才能进行取消入账。", messages(result, pending).get(0));
        assertTrue(messages(result, matched).get(0).startsWith("操作失败！交易明细（编号：D2）不是经入账操作的记录。"));
        assertEquals("操作失败！交易明细（编号：D3）生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。", messages(result, audited).get(0));
        assertEquals("交易明细（编号：D4）已经发生了收款业务变更操作,请先进行收款业务变更处理。", messages(result, claimed).get(0));
        assertEquals("交易明细数据来源为内部金融时，不允许取消入账", messages(result, fromIfm).get(0));
        assertEquals("操作失败！交易明细（编号：D6）生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。", messages(result, paid).get(0));
        assertNotNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill"));
    }

    @Test
    void internalFinanceRowsPassWhenTheIfmParameterAllowsIt() {
        DynamicObject company = save("bos_org", "name", "C1");
        // The parameter ifm001 is saved as true for company C1, and the detail carries that
        // company. This lifts the fromifm refusal seen in the rule test.
        save("bos_appparam", "appid", "ifm", "org", company.getPkValue(), "ifm001", true);
        DynamicObject fromIfm = save("bei_intelrec", "billno", "D5", "receredtype", ACCOUNTED, "receredway", "rule",
                "datasource", "fromifm", "company", company);
        assertTrue(cancelEntry(fromIfm).isSuccess());
        assertEquals("0", BusinessDataServiceHelper.loadSingle(fromIfm.getPkValue(), "bei_intelrec").getString("receredtype"));
    }
}
