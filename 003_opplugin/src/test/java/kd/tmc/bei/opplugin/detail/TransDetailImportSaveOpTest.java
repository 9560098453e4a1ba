/*
 * Tests the "save" operation on bei_betransdetail_imp directly: its per-row validation, the fields
 * it fills on success and the day balance it rebuilds. The save helper gives each row a pk before
 * executing. Setting the checkInterFace option variable to "false" switches off the interface and
 * settlement-centre checks. Each rejected row gets its own messages, read per row through
 * ImportFixture.messages.
 */
package kd.tmc.bei.opplugin.detail;

import static kd.tmc.bei.opplugin.detail.ImportFixture.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class TransDetailImportSaveOpTest {
    private ImportFixture fx;

    @BeforeEach
    void setUp() {
        Store.clear();
        fx = new ImportFixture();
    }

    private static OperationResult save(OperateOption option, DynamicObject... rows) {
        for (DynamicObject row : rows) {
            // Rows get a pk up front so the assertions can compare messages and getSuccessPkIds
            // against known ids; a row that already has one, such as a reloaded row, keeps it.
            if (row.getPkValue() == null) {
                row.setPkValue(Store.genId());
            }
        }
        return OperationServiceHelper.executeOperate("save", "bei_betransdetail_imp", rows, option);
    }

    @Test
    void rejectsRowsBreakingTheRulesAndSavesTheRest() {
        // D0 is stored first so that the later row reusing detail id D0 hits the duplicate rule.
        save(OperateOption.create(), fx.detail(fx.account, "D0", "2024-03-01 08:00", 10, 0, 1000));
        DynamicObject ok = fx.detail(fx.account, "D1", "2024-03-01 09:00", 100, 0, 1100);
        // A row with both amounts zero and a row with both amounts set are rejected with the same
        // amount message.
        DynamicObject zero = fx.detail(fx.account, "D2", "2024-03-01 09:00", 0, 0, 1);
        DynamicObject both = fx.detail(fx.account, "D3", "2024-03-01 09:00", 5, 5, 1);
        // The third flag of fx.account makes the account's bank a virtual bank, which the save
        // refuses.
        DynamicObject virtual = fx.detail(fx.account("V1", fx.org, true, false), "D4", "2024-03-01 09:00", 1, 0, 1);
        DynamicObject usd = fx.detail(fx.account, "D5", "2024-03-01 09:00", 1, 0, 1);
        usd.set("currency", fx.usd);
        DynamicObject dup = fx.detail(fx.account, "D0", "2024-03-01 09:00", 1, 0, 1);

        OperationResult result = save(OperateOption.create(), ok, zero, both, virtual, usd, dup);

        assertEquals(Arrays.asList("收付款金额不合法的交易明细不能导入"), messages(result, zero));
        assertEquals(Arrays.asList("收付款金额不合法的交易明细不能导入"), messages(result, both));
        assertEquals(Arrays.asList("银行账户【V1】的银行类别是虚拟银行，不能导入！"), messages(result, virtual));
        assertEquals(Arrays.asList("填写的币别在对应银行账户中不存在，请先维护对应币别再引入。"), messages(result, usd));
        assertEquals(Arrays.asList("已存在相同流水号（D0）数据，为保证数据唯一，本条数据引入失败"), messages(result, dup));
        assertEquals(Arrays.asList(ok.getPkValue()), result.getSuccessPkIds());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(ok.getPkValue(), "bei_betransdetail_imp");
        assertFalse(stored.getString("bankcheckflag").isEmpty());
        assertNotNull(stored.getDate("modifytime"));
        // D0 at 08:00 has balance 1000 and ok at 09:00 has 1100, so the day balance comes from the
        // later row: 1100.
        assertEquals(0, new BigDecimal(1100).compareTo(fx.balance("2024-03-01").getBigDecimal("amount")));
    }

    @Test
    void interfaceAndSettlementCentreChecksFollowCheckInterFace() {
        ImportFixture.save("ifm_settcentersetting", "settlecenter", fx.bank);
        // The fourth flag of fx.account opens the bank interface on L1, and the settlement-centre
        // setting names the fixture bank. One row therefore trips both checks, reported in that
        // order.
        DynamicObject linked = fx.detail(fx.account("L1", fx.org, false, true), "D1", "2024-03-01 09:00", 1, 0, 1);
        OperationResult checked = save(OperateOption.create(), linked);
        assertEquals(Arrays.asList("银行账户【L1】已开通银企接口，不能导入！",
                "引入的交易明细的付款账户或收款账户任何一方的开户行都不能是已启用的结算中心。"), messages(checked, linked));

        OperateOption unchecked = OperateOption.create();
        unchecked.setVariableValue("checkInterFace", "false");
        // With checkInterFace "false" the same row saves without error.
        assertTrue(save(unchecked, linked).isSuccess());
    }

    @Test
    void aStoredRowMatchedWithAReceiptCannotBeOverwritten() {
        DynamicObject row = fx.detail(fx.account, "D1", "2024-03-01 09:00", 1, 0, 1);
        row.set("ismatchereceipt", true);
        save(OperateOption.create(), row);
        DynamicObject again = BusinessDataServiceHelper.loadSingle(row.getPkValue(), "bei_betransdetail_imp");
        // The reloaded row carries ismatchereceipt true from storage, so any change to it is
        // refused.
        again.set("creditamount", new BigDecimal(2));
        assertEquals(Arrays.asList("数据不允许被覆盖，该交易明细数据已匹配电子回单。"), messages(save(OperateOption.create(), again), again));
    }
}
