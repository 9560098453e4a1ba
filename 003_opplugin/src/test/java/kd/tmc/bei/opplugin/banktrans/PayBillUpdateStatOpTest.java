/*
 * Tests the payment-status change bill: save then submit copies the new state onto the linked bank
 * payment bill and keeps the previous state on the change bill, unsubmit puts that previous state
 * back, and save is refused when the new state equals the one the payment bill already has.
 */
package kd.tmc.bei.opplugin.banktrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.opplugin.detail.ImportFixture;

class PayBillUpdateStatOpTest {
    private static final String ENTITY = "bei_paybillupdatestat";

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * Saves a bank payment bill that carries only the given payment state.
     */
    private static DynamicObject payBill(String state) {
        return ImportFixture.save("bei_bankpaybill", "bankpaystate", state);
    }

    /**
     * Builds the change bill in memory only; tests pass it to the save operation so that its
     * validators run.
     */
    private static DynamicObject change(DynamicObject payBill, String newState) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        bill.set("bankpaybill", payBill);
        bill.set("newstate", newState);
        return bill;
    }

    private static String stateOf(DynamicObject payBill) {
        return BusinessDataServiceHelper.loadSingle(payBill.getPkValue(), "bei_bankpaybill").getString("bankpaystate");
    }

    @Test
    void submitSetsTheNewStateAndUnsubmitRestoresIt() {
        DynamicObject payBill = payBill("NC");
        DynamicObject bill = change(payBill, "TF");
        assertTrue(OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{bill}, OperateOption.create()).isSuccess());
        // Submit and unsubmit are run by primary key, which the bill has only after the save
        // above.
        Object[] ids = {bill.getPkValue()};

        assertTrue(OperationServiceHelper.executeOperate("submit", ENTITY, ids, OperateOption.create()).isSuccess());
        assertEquals("TF", stateOf(payBill));
        // oldstate records NC, the state the payment bill had before submit, which unsubmit later
        // restores.
        assertEquals("NC", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), ENTITY).getString("oldstate"));

        assertTrue(OperationServiceHelper.executeOperate("unsubmit", ENTITY, ids, OperateOption.create()).isSuccess());
        assertEquals("NC", stateOf(payBill));
    }

    @Test
    void saveRefusesAChangeToTheStateTheBillAlreadyHas() {
        DynamicObject bill = change(payBill("TF"), "TF");
        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{bill}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals("付款状态未变更", result.getValidateResult().getAllErrorInfo().get(0).getMessage());
        // A refused save stores no change bill at all.
        assertEquals(0, BusinessDataServiceHelper.load(ENTITY, "id", null).length);
    }
}
