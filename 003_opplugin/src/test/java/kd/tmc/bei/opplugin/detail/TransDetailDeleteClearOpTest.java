/*
 * Tests that deleting imported details through the "delete" operation of bei_betransdetail_imp
 * rebuilds or drops the affected day balances and unlinks electronic receipts matched to a deleted
 * detail. The test saves four details, builds balances with
 * SyncAutoBalanceHelper.checkAndAutoBalance and links a bei_elecreceipt to one detail. It then
 * deletes two details and checks the balances, the receipt and the store.
 */
package kd.tmc.bei.opplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;

class TransDetailDeleteClearOpTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @Test
    void rebuildsOrDropsTheDayBalancesAndUnlinksReceipts() {
        ImportFixture fx = new ImportFixture();
        DynamicObject first = fx.detail(fx.account, "D1", "2024-03-01 09:00", 100, 0, 1100);
        DynamicObject matched = fx.detail(fx.account, "D2", "2024-03-01 10:00", 0, 100, 1000);
        matched.set("ismatchereceipt", true);
        matched.set("bankcheckflag", "CHK1");
        DynamicObject nextDay = fx.detail(fx.account, "D3", "2024-03-02 09:00", 0, 100, 900);
        DynamicObject fromBank = fx.detail(fx.account, "B1", "2024-03-02 11:00", 0, 1, 999);
        fromBank.set("datasource", "frombank");
        DynamicObject[] details = {first, matched, nextDay, fromBank};
        SaveServiceHelper.save(details);
        // Balances must exist before the delete so the test can see them change; 2024-03-01 ends
        // at D2's 1000.
        SyncAutoBalanceHelper.checkAndAutoBalance(details);
        DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");
        receipt.getDynamicObjectCollection("matchdetailentry").addNew().set("e_transdetailid", matched.getPkValue());
        // The receipt entry points at the matched detail's pk and ismatch starts at 1, so the
        // delete has a link to clear.
        ImportFixture.save(receipt, "ismatch", 1);
        assertEquals(0, new BigDecimal(1000).compareTo(fx.balance("2024-03-01").getBigDecimal("amount")));

        OperationServiceHelper.executeOperate("delete", "bei_betransdetail_imp",
                new Object[]{matched.getPkValue(), nextDay.getPkValue()}, OperateOption.create());

        // With D2 gone, D1 (balance 1100) is the day's last detail, so the rebuilt 2024-03-01
        // balance is 1100.
        assertEquals(0, new BigDecimal(1100).compareTo(fx.balance("2024-03-01").getBigDecimal("amount")));
        // B1 survives on 2024-03-02 but has datasource "frombank", and the day still ends with no
        // balance.
        assertNull(fx.balance("2024-03-02"));
        DynamicObject unlinked = BusinessDataServiceHelper.loadSingle(receipt.getPkValue(), "bei_elecreceipt");
        assertTrue(unlinked.getDynamicObjectCollection("matchdetailentry").isEmpty());
        assertEquals(0, unlinked.getInt("ismatch"));
        assertNull(BusinessDataServiceHelper.loadSingle(matched.getPkValue(), "bei_betransdetail_imp"));
    }
}
