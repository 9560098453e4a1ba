/*
 * Checks BankService both through dispatched calls, as another app would make them, and by direct
 * construction. Balances are saved per company, account and currency on given days. Single-account
 * lookups are expected to read the latest day. The batch lookup is expected to sum same-day rows
 * per company-account-currency key.
 */
package kd.tmc.bei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.BankGateway;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.exception.EBBizException;

/** Issue 7: the bank balance service other apps call. */
class BankServiceTest {

    @BeforeEach
    void clear() {
        Store.clear();
        BankGateway.clear();
    }

    /**
     * Saves one balance row. amount and valibalance are built from ints, so they compare equal to
     * a new BigDecimal of the same int.
     */
    private static DynamicObject balance(long org, long acct, long cur, String day, int amount, int valid) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
        b.set("company_id", org);
        b.set("accountbank_id", acct);
        b.set("currency_id", cur);
        b.set("bizdate", DateUtils.stringToDate(day, "yyyy-MM-dd"));
        b.set("amount", new BigDecimal(amount));
        b.set("valibalance", new BigDecimal(valid));
        SaveServiceHelper.save(new DynamicObject[]{b});
        return b;
    }

    /** Another app's call of the registered service. */
    private static <T> T call(String method, Object... params) {
        return DispatchServiceHelper.invokeBizService("tmc", "bei", "BankService", method, params);
    }

    @Test
    void balancesComeFromTheLatestDayAndTheDayBatchSumsPerAccount() {
        balance(1, 10, 100, "2026-03-01", 500, 400);
        balance(1, 10, 100, "2026-03-05", 700, 650);
        balance(1, 11, 100, "2026-03-05", 30, 30);
        balance(1, 11, 100, "2026-03-05", 20, 20);
        // Account 10 has rows on two days, and the later day's 700 and 650 win over the earlier
        // 500 and 400. Currency 101 has no row, which gives null.
        assertEquals(new BigDecimal(700), call("getCurBalance", 10L, 100L));
        assertEquals(new BigDecimal(650), call("getValidBalance", 10L, 100L));
        assertNull(call("getCurBalance", 10L, 101L));
        Map<String, BigDecimal> batch = call("getBalanceBatch", Collections.singletonList(1L), Arrays.asList(10L, 11L), null,
                DateUtils.stringToDate("2026-03-05", "yyyy-MM-dd"));
        // Keys join the company, account and currency ids with dashes. Account 11 has two rows on
        // the day, so 30 + 20 = 50.
        assertEquals(new BigDecimal(700), batch.get("1-10-100"));
        assertEquals(new BigDecimal(50), batch.get("1-11-100"));
    }

    @Test
    void connectionTestAsksTheGatewayAndWrapsAFailure() {
        BankGateway.addAccount("A1");
        // With account A1 registered and the gateway online, testConnect reports connected as
        // TRUE. Taking the gateway offline makes it throw EBBizException with the message checked
        // below.
        assertEquals(Boolean.TRUE, new BankService().testConnect().get("connected"));
        BankGateway.setOnline(false);
        assertTrue(assertThrows(EBBizException.class, () -> new BankService().testConnect()).getMessage().contains("cannot be reached"));
    }
}
