/*
 * Checks cancelentry on paid details (bei_intelpay) that were entered by rule and produced a
 * cas_paybill. A row can link to its bill through a recedbillentry row or only through the header
 * fields recedbilltype and recedbillnumber. Both kinds are expected to be reset and their bills
 * deleted. Pending rows, and rows whose bill is at status C, are expected to be refused and left
 * as they were.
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
import java.util.List;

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

class PassiveCancelEnterOpTest {
    private static final String ACCOUNTED = ReceredtypeEnum.ACCOUNTED.getValue();

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * Saves an accounted detail of 100 and a pay bill named "P-" plus the detail's number, whose
     * sourcebillid points back to the detail. It then adds a recedbillentry row naming that bill.
     * The detail is saved again after setRecedBillEntry so that the entry row is stored, not only
     * held in memory.
     */
    private static DynamicObject enteredDetail(String billno, String billStatus) {
        DynamicObject detail = save("bei_intelpay", "billno", billno, "receredtype", ACCOUNTED, "receredway", "rule",
                "debitamount", new BigDecimal("100"));
        DynamicObject bill = save("cas_paybill", "billno", "P-" + billno, "billstatus", billStatus, "sourcebillid", detail.getPkValue());
        AutoMatchHelper.setRecedBillEntry(detail, "cas_paybill", "P-" + billno, (Long) bill.getPkValue(), 0L, null, new BigDecimal("100"));
        return save(detail);
    }

    private static OperationResult cancelEntry(DynamicObject... details) {
        return OperationServiceHelper.executeOperate("cancelentry", "bei_intelpay", ids(details), OperateOption.create());
    }

    @Test
    void cancelsTheEntryAndDeletesTheGeneratedPayBillAlsoOfAHeaderOnlyLink() {
        DynamicObject detail = enteredDetail("D1", "A");
        // This row has no recedbillentry row. Its only link to P-D3 is the header fields, matched
        // by the bill's sourcebillid.
        DynamicObject headerOnly = save("bei_intelpay", "billno", "D3", "receredtype", ACCOUNTED, "receredway", "rule",
                "debitamount", new BigDecimal("50"), "recedbilltype", "cas_paybill", "recedbillnumber", "P-D3");
        save("cas_paybill", "billno", "P-D3", "billstatus", "A", "sourcebillid", headerOnly.getPkValue());
        assertTrue(cancelEntry(detail, headerOnly).isSuccess());
        assertEquals("0", BusinessDataServiceHelper.loadSingle(headerOnly.getPkValue(), "bei_intelpay").getString("receredtype"));
        DynamicObject d = BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "bei_intelpay");
        assertEquals("0", d.getString("receredtype"));
        assertTrue(d.getDynamicObjectCollection("recedbillentry").isEmpty());
        // Both pay bills, P-D1 and P-D3, are expected to be gone, so no cas_paybill remains.
        assertTrue(BusinessDataServiceHelper.load("cas_paybill", "id", null).length == 0);
    }

    @Test
    void rejectsPendingRowsAndRowsWhosePayBillIsPastSave() {
        DynamicObject pending = save("bei_intelpay", "billno", "D0", "receredtype", "0", "receredway", "rule");
        // Status C on the generated bill blocks the cancel, while status A in the other test lets
        // it through.
        DynamicObject paid = enteredDetail("D2", "C");
        List<String> msgs = messages(cancelEntry(pending, paid));
        assertEquals("只有“已入账”状态的交易明细才能进行取消入账。", msgs.get(0));
        assertEquals("操作失败！交易明细（编号：D2）生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。", msgs.get(1));
        assertEquals(2, msgs.size());
        // Refused rows keep their state: D2 still has its receredway, and D0 never gains a bill
        // number.
        assertNotNull(BusinessDataServiceHelper.loadSingle(paid.getPkValue(), "bei_intelpay").getString("receredway"));
        assertNull(BusinessDataServiceHelper.loadSingle(pending.getPkValue(), "bei_intelpay").getString("recedbillnumber"));
    }
}
