/*
 * Drives the bank download paths against a scripted bank gateway. Each test resets the store and
 * the gateway, seeds a company, the CNY currency and the bei008 app parameter set to true, then
 * scripts details, receipts or balances per account number and calls the helper, operation or
 * scheduled task under test. Accounts come from account(), which can add an enabled query-function
 * entry with a predicted opening date. The asserts read back what was stored and which accounts
 * were reported as errors.
 */
package kd.tmc.bei.opplugin.detail;

import static kd.tmc.bei.opplugin.detail.ImportFixture.json;
import static kd.tmc.bei.opplugin.detail.ImportFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.BankGateway;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.task.TransDetailDownScheduleTask;
import kd.tmc.bei.business.task.TransDetailDownTask;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Issue 7: downloads through the bank gateway stand-in, the sync operations and the scheduled tasks. */
class BankGatewaySyncTest {
    /**
     * The March query window most tests use; gateway data dated in April lies outside it and is
     * not saved.
     */
    static final Date MAR1 = DateUtils.stringToDate("2026-03-01", "yyyy-MM-dd");
    static final Date MAR31 = DateUtils.stringToDate("2026-03-31", "yyyy-MM-dd");
    DynamicObject company;
    DynamicObject cny;

    @BeforeEach
    void setUp() {
        Store.clear();
        BankGateway.clear();
        company = save("bos_org", "number", "C1");
        cny = save("bd_currency", "number", "CNY");
        // bei008 is the parameter the opening-date rule reads;
        // openingDateRuleMarksPermitChangeOrNeither turns it off to flip the permit result.
        save("bos_appparam", "appid", "bei", "org", company, "bei008", true);
    }

    /** A bank account (also its interface settings and schedule) with a predicted opening date for detail query. */
    DynamicObject account(String no, String predict) {
        DynamicObject acct = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        // With a null predict no interface entry is added, so the account has no predicted opening
        // date.
        if (predict != null) {
            DynamicObject entry = acct.getDynamicObjectCollection("entry").addNew();
            entry.set("e_enable", "1");
            entry.set("e_bankfunction", BankFuncEnum.QUERY.getValue());
            entry.set("e_predictopendate", DateUtils.stringToDate(predict, "yyyy-MM-dd"));
        }
        // Every account built here has normal status and the bank-interface flag on.
        return save(acct, "bankaccountnumber", no, "company", company, "acctstatus", "normal", "issetbankinterface", true);
    }

    static DynamicObject[] load(String entity, QFilter... filters) {
        // Loads ids only, ordered by id, so index 0 is the earliest saved row.
        return BusinessDataServiceHelper.load(entity, "id", filters, "id");
    }

    static String day(int daysAgo) {
        // The day daysAgo days before today as yyyy-MM-dd, for data that must sit relative to the
        // current date.
        return DateUtils.formatString(DateUtils.getLastDay(DateUtils.getCurrentDate(), daysAgo), "yyyy-MM-dd");
    }

    static JSONObject detail(String id, String day, Object... more) {
        // Pairs in more are merged over the base keys, so they can add fields such as amounts or a
        // check flag, or replace a base field.
        return json("detailSeqId", id, "transDate", day, "currency", "CNY").fluentPutAll(json(more));
    }

    static DynamicObject dialog(String entity, Date start, Date end, DynamicObject... accounts) {
        // Builds an unsaved dialog entity with a date range and one accountbank row per account,
        // each row pointing at the account reloaded from the store.
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(entity);
        d.set("startdate", start);
        d.set("enddate", end);
        DynamicObjectCollection rows = d.getDynamicObjectCollection("accountbank");
        for (DynamicObject a : accounts) {
            rows.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(a.getPkValue(), "bd_accountbanks"));
        }
        return d;
    }

    @Test
    void openingDateRuleMarksPermitChangeOrNeither() {
        DynamicObject acct = account("A1", "2026-04-10");
        long cid = company.getLong("id");
        // The predicted opening date lies after the window's end, which gives a permit result
        // while bei008 is on and not after it is turned off.
        assertTrue(AccountBankHelper.computer("query", cid, acct.getLong("id"), MAR1, MAR31).isPermit());
        save(load("bos_appparam")[0], "bei008", false);
        assertFalse(AccountBankHelper.computer("query", cid, acct.getLong("id"), MAR1, MAR31).isPermit());
    }

    @Test
    void downloadSavesNewDetailsFromThePredictedDateAndReportsUnknownAndPermitAccounts() {
        // A1 has no opening date; A2's predicted date falls inside the window, so only its details
        // from that day on are kept; A3's date lies after the window; A4 has no gateway data.
        DynamicObject a = account("A1", null);
        DynamicObject changed = account("A2", "2026-03-10");
        DynamicObject permit = account("A3", "2026-04-10");
        DynamicObject unknown = account("A4", null);
        BankGateway.addDetail("A1", detail("D1", "2026-03-02", "creditAmount", 100, "kdFlagID", "F1"));
        BankGateway.addDetail("A1", detail("D2", "2026-04-02"));
        BankGateway.addDetail("A2", detail("D3", "2026-03-05"));
        BankGateway.addDetail("A2", detail("D4", "2026-03-12"));
        BankGateway.addDetail("A3", detail("D5", "2026-03-12"));
        List<DynamicObject> accts = Arrays.asList(a, changed, permit, unknown);
        List<OperateErrorInfo> errors = AccountBankHelper.downTransDetailsSync(accts, MAR1, MAR31);
        // Two errors in account order: A4, unknown to the gateway, then A3, the permit account.
        assertEquals(2, errors.size());
        assertEquals(unknown.getPkValue(), errors.get(0).getPkValue());
        assertEquals(permit.getPkValue(), errors.get(1).getPkValue());
        // Ordered by detailid the stored rows are D1 and D4: D2 is dated outside the window and D3
        // precedes A2's predicted date.
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail", "id", null, "detailid");
        assertEquals("D4", details[1].getString("detailid"));
        assertEquals(cny.getPkValue(), details[0].getDynamicObject("currency").getPkValue());
        // The gateway's kdFlagID value is stored as bankcheckflag.
        assertEquals("F1", details[0].getString("bankcheckflag"));
        // A second run over the same window stores nothing new, so details are not duplicated.
        AccountBankHelper.downTransDetailsSync(accts, MAR1, MAR31);
        assertEquals(2, load("bei_transdetail").length);
    }

    @Test
    void receiptDownloadSavesReceiptsAndReturnsNullOrTheError() {
        DynamicObject a = account("A1", null);
        BankGateway.addReceipt("A1", json("receiptNo", "R1", "transDate", "2026-03-02", "currency", "CNY", "creditAmount", 100, "detailSeqId", "D1"));
        assertNull(AccountBankHelper.downReceipt(a, cny, MAR1, MAR31));
        // downReceipt returns null on success, and the credit-amount receipt is stored with
        // creditdebitflag "2".
        assertEquals("2", load("bei_elecreceipt")[0].getString("creditdebitflag"));
        // For an account the gateway does not know, the returned error's message names the account
        // number.
        assertTrue(AccountBankHelper.downReceipt(account("A9", null), cny, MAR1, MAR31).getMessage().contains("A9"));
    }

    @Test
    void receiptSyncServesTheDialogAndTheListsSchedulesAndSkipsALockedAccount() {
        DynamicObject a = account("A1", null);
        DynamicObject b = account("A2", null);
        BankGateway.addReceipt("A1", json("receiptNo", "R1", "transDate", "2026-03-02", "currency", "CNY", "debitAmount", 3));
        BankGateway.addReceipt("A2", json("receiptNo", "R2", "transDate", "2026-03-02", "currency", "CNY", "debitAmount", 4));
        OperationResult result = OperationServiceHelper.executeOperate("sync", "bei_synelecreceipt",
                new DynamicObject[]{dialog("bei_synelecreceipt", MAR1, MAR31, a)}, OperateOption.create());
        assertTrue(result.isSuccess());
        // Run from the dialog for A1 alone, exactly one receipt is stored.
        assertEquals(1, load("bei_elecreceipt").length);
        // While A1's op_receipt lock is held, the schedule-driven run skips A1 and reports an
        // error against its id, yet A2's receipt is still saved, two in all.
        MutexServiceHelper.request(a.getString("id"), "bd_accountbanks", "op_receipt");
        OperateOption option = OperateOption.create();
        // Runs over the schedule rows take their date range from option variables rather than from
        // a dialog entity.
        option.setVariableValue("startdate", "2026-03-01");
        option.setVariableValue("enddate", "2026-03-31");
        result = OperationServiceHelper.executeOperate("sync", "bei_synelecreceipt", load("am_acctbank_schedule"), option);
        // Released so that the lock does not outlive the test.
        MutexServiceHelper.release(a.getString("id"), "bd_accountbanks", "op_receipt");
        assertFalse(result.isSuccess());
        assertEquals(a.getPkValue(), result.getAllErrorInfo().get(0).getPkValue());
        assertEquals(2, load("bei_elecreceipt").length);
    }

    @Test
    void balanceSyncSavesOneBalancePerAccountCurrencyAndDayAtTheAccountsBank() {
        // The account is saved again with a bank so that the stored balance's bank can be checked
        // against it.
        DynamicObject a = save(account("A1", null), "bank", save("bd_finorginfo", "name", "Bank one"));
        BankGateway.addBalance("A1", json("date", "2026-03-02", "currency", "CNY", "amount", 500, "validAmount", 450));
        BankGateway.addBalance("A1", json("date", "2026-04-02", "currency", "CNY", "amount", 9, "validAmount", 9));
        // Two runs over the same window still leave a single balance row, and the April balance
        // lies outside the window.
        for (int i = 0; i < 2; i++) {
            assertTrue(OperationServiceHelper.executeOperate("sync", "bei_syncbalance",
                    new DynamicObject[]{dialog("bei_syncbalance", MAR1, MAR31, a)}, OperateOption.create()).isSuccess());
        }
        // The gateway's validAmount is stored as valibalance.
        assertEquals(new BigDecimal("450"), load("bei_bankbalance")[0].getBigDecimal("valibalance"));
        assertEquals(1, load("bei_bankbalance").length);
        assertEquals(a.getLong("bank.id"), load("bei_bankbalance")[0].getLong("bank.id"));
    }

    @Test
    void onlineBalanceCheckQueriesTheSelectedRowsAndKeepsTheirErrors() {
        DynamicObject a = account("A1", null);
        DynamicObject unknown = account("A9", null);
        BankGateway.addBalance("A1", json("date", "2026-03-02", "currency", "CNY", "amount", 500, "validAmount", 450));
        DynamicObject grid = BusinessDataServiceHelper.newDynamicObject("bei_checkdetailcorrect");
        for (DynamicObject acct : new DynamicObject[]{unknown, a, unknown}) {
            DynamicObject row = grid.getDynamicObjectCollection("entryentity").addNew();
            // seq is set to the row count after each add, giving 1, 2 and 3.
            row.set("seq", grid.getDynamicObjectCollection("entryentity").size());
            row.set("accountbank", acct);
            row.set("currency", cny);
            row.set("bizdate", DateUtils.stringToDate("2026-03-02", "yyyy-MM-dd"));
        }
        OperateOption option = OperateOption.create();
        // Only the selected rows are queried; an A9 row among them makes the result fail, and its
        // account number shows up in the message.
        option.setVariableValue("selected", "[1,2]");
        OperationResult result = OperationServiceHelper.executeOperate("balanceonlinequery", "bei_checkdetailcorrect", new DynamicObject[]{grid}, option);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("A9"));
    }

    @Test
    void scheduledTasksDownloadForTheirAccountsAndSkipLockedOnes() {
        DynamicObject a = account("A1", null);
        DynamicObject b = account("A2", null);
        // day(2) and day(0) keep the detail dates relative to today, inside the three-day cycle
        // given to the first task.
        BankGateway.addDetail("A1", detail("D1", day(2)));
        BankGateway.addDetail("A1", detail("D2", day(0)));
        BankGateway.addDetail("A2", detail("D3", day(0)));
        Map<String, Object> params = new HashMap<>();
        params.put("schedule_cycle", "3");
        params.put("bankaccountnumber", "A1");
        // Limited to A1 by bankaccountnumber, the first task stores D1 and D2, with D1 first by
        // id.
        new TransDetailDownScheduleTask().execute(null, params);
        assertEquals("D1", load("bei_transdetail")[0].getString("detailid"));
        // With A2's schedule lock held, the general task skips A2, so D3 is never stored, and A1's
        // details are not stored again, leaving two rows.
        MutexServiceHelper.request(b.getString("id"), "am_acctbank_schedule", "detaildownschedule_mutex");
        new TransDetailDownTask().execute(null, new HashMap<>());
        MutexServiceHelper.release(b.getString("id"), "am_acctbank_schedule", "detaildownschedule_mutex");
        assertEquals(2, load("bei_transdetail").length);
        assertEquals(0, load("bei_transdetail", new QFilter("detailid", "=", "D3")).length);
    }
}
