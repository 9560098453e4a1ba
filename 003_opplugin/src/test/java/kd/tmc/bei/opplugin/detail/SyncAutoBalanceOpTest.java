/*
 * Tests the "syncautobalance" operation on the bei_syncautobalance form, which rebuilds day
 * balances for one company over a date range. Each test starts from an empty Store and a fresh
 * ImportFixture, so the fixture's organisation and account are the only ones present. run puts
 * that organisation in the form's company collection and parses both dates as yyyy-MM-dd before
 * executing the operation.
 */
package kd.tmc.bei.opplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class SyncAutoBalanceOpTest {
    private ImportFixture fx;

    @BeforeEach
    void setUp() {
        Store.clear();
        fx = new ImportFixture();
    }

    private OperationResult run(String start, String end) {
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bei_syncautobalance");
        form.getDynamicObjectCollection("company").addNew().set("fbasedataid", fx.org);
        form.set("startdate", DateUtils.stringToDate(start, "yyyy-MM-dd"));
        form.set("enddate", DateUtils.stringToDate(end, "yyyy-MM-dd"));
        return OperationServiceHelper.executeOperate("syncautobalance", "bei_syncautobalance", new DynamicObject[]{form}, OperateOption.create());
    }

    @SuppressWarnings("unchecked")
    @Test
    void rebuildsTheBalancesOfTheChosenDaysAndReportsDaysItCannot() {
        // Worked case for 2024-03-01: D2 (09:00, balance 1000) is saved after D1 (10:00, balance
        // 950), yet the day balance must be 950, so the latest transaction time decides, not save
        // order. D3 has no balance, and D4 lies after the range end.
        SaveServiceHelper.save(new DynamicObject[]{
                fx.detail(fx.account, "D1", "2024-03-01 10:00", 0, 50, 950),
                fx.detail(fx.account, "D2", "2024-03-01 09:00", 50, 0, 1000),
                fx.detail(fx.account, "D3", "2024-03-02 09:00", 1, 0, null),
                fx.detail(fx.account, "D4", "2024-03-05 09:00", 1, 0, 7)});

        // The operation returns its per-day warnings as a Base64-serialized List<String> in the
        // result message, not as validation errors.
        List<String> messages = (List<String>) SerializationUtils.deSerializeFromBase64(run("2024-03-01", "2024-03-03").getMessage());

        assertEquals(0, new BigDecimal(950).compareTo(fx.balance("2024-03-01").getBigDecimal("amount")));
        // 2024-03-02 gets no balance because its last detail has a null balance, and that day
        // yields the one message asserted below; 2024-03-03 has no details and yields neither a
        // balance nor a message.
        assertNull(fx.balance("2024-03-02"));
        assertNull(fx.balance("2024-03-05"));
        assertEquals(Arrays.asList("银行账户6222在2024-03-02的最后一笔交易明细没有余额，未生成账户余额。"), messages);
    }

    @Test
    void refusesAStartAfterTheEnd() {
        // Start and end are swapped, so the validator rejects the form and its first error carries
        // the message.
        OperationResult result = run("2024-03-03", "2024-03-01");
        assertEquals("开始日期不能晚于结束日期。", result.getValidateResult().getAllErrorInfo().get(0).getMessage());
    }
}
