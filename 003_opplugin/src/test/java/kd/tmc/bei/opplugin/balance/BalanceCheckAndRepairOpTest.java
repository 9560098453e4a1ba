/*
 * Runs the balance completeness check and its repair end to end: seeds a stored balance for one
 * day and a detail on the next day with no balance, runs the check, repairs the record it finds
 * and runs the check again to see that the day is not recorded twice.
 */
package kd.tmc.bei.opplugin.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.opplugin.detail.ImportFixture;
import kd.tmc.fbp.common.util.DateUtils;

class BalanceCheckAndRepairOpTest {

    @BeforeEach
    void clear() {
        // Each test starts from an empty store so that rows left by another test cannot change the
        // counts asserted.
        Store.clear();
    }

    @Test
    void theCheckRecordsAMissingDayAndTheRepairRegeneratesAndLogsIt() {
        ImportFixture fx = new ImportFixture();
        ImportFixture.save("bei_bankbalance", "company", fx.org, "accountbank", fx.account, "currency", fx.cny,
                "bizdate", DateUtils.stringToDate("2024-02-29", "yyyy-MM-dd"), "amount", new BigDecimal(1000));
        // The detail credits 100 on the following day, taking the stored 1000 to the transaction
        // balance of 1100; no balance row exists for that day.
        SaveServiceHelper.save(new DynamicObject[]{fx.detail(fx.account, "D1", "2024-03-01 09:00", 100, 0, 1100)});

        OperationServiceHelper.executeOperate("completecheck", "bei_missingrecord", new DynamicObject[0], OperateOption.create());
        DynamicObject[] missings = BusinessDataServiceHelper.load("bei_missingrecord", "", null);
        assertEquals(1, missings.length);
        assertEquals("当日余额缺失", missings[0].getString("checkresultdesc"));
        // The missing record carries the detail's closing balance, 1100, as the balance the day
        // should have.
        assertEquals(0, new BigDecimal(1100).compareTo(missings[0].getBigDecimal("balance")));

        // Repair is run by the record's primary key; the asserts below show it stores the day's
        // balance, marks the record repaired and writes a log row linked through missingid.
        OperationServiceHelper.executeOperate("missingrepair", "bei_missingrecord", new Object[]{missings[0].getPkValue()}, OperateOption.create());
        assertEquals(0, new BigDecimal(1100).compareTo(fx.balance("2024-03-01").getBigDecimal("amount")));
        assertTrue(BusinessDataServiceHelper.loadSingle(missings[0].getPkValue(), "bei_missingrecord").getBoolean("isrepaired"));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("bei_missinglog", "",
                new QFilter("missingid", "=", missings[0].getPkValue()).toArray());
        assertEquals("余额补生成成功。", log.getString("message"));

        // A second check after the repair still leaves exactly one record, so no new missing
        // record is added for the repaired day.
        OperationServiceHelper.executeOperate("completecheck", "bei_missingrecord", new DynamicObject[0], OperateOption.create());
        assertEquals(1, BusinessDataServiceHelper.load("bei_missingrecord", "", null).length);
    }
}
