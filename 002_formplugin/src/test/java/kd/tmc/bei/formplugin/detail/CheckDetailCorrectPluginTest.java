/*
 * Exercises the bei_checkdetailcorrect form, whose grid has one row per account and currency
 * showing a detail count, a balance and a result flag. setUp rebuilds a store holding one granted
 * org and two accounts of one bank: A-100, with a bank interface, and B-200, without one. It also
 * stores two of today's details for A-100 and today's balances for both accounts. The tests then
 * open the view, search and refresh it, and invoke balanceonlinequery, modifybalance, importdetail
 * and transdetail. They check grid rows, messages, and the parameters of each form the view shows.
 */
package kd.tmc.bei.formplugin.detail;

import static kd.tmc.bei.formplugin.Fixture.account;
import static kd.tmc.bei.formplugin.Fixture.grantedOrg;
import static kd.tmc.bei.formplugin.Fixture.lastMessage;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

class CheckDetailCorrectPluginTest {
    private DynamicObject org;
    private DynamicObject currency;
    private DynamicObject acctA;
    private DynamicObject acctB;

    @BeforeEach
    void setUp() {
        // Clearing the store first keeps each test's counts independent of rows saved by other
        // tests.
        Store.clear();
        org = grantedOrg("Org A");
        currency = save("bd_currency", "number", "CNY");
        DynamicObject bank = save("bd_finorginfo", "name", "Bank 1", "bank_cate", save("bd_bankcgsetting", "name", "Cate 1"));
        acctA = account("A-100", org, bank, true);
        acctB = account("B-200", org, bank, false);
        Date today = DateUtils.getCurrentDate();
        // Two details, with credits of 60 and 40 and a debit of 15 each, give A-100 a count of 2.
        // They net 60+40-15-15 = 70, the same as its stored balance of 70, and A-100's row is
        // expected to show result true.
        for (int credit : new int[]{60, 40}) {
            save("bei_transdetail", "company", org, "accountbank", acctA, "currency", currency, "bizdate", today,
                    "creditamount", new BigDecimal(credit), "debitamount", new BigDecimal(15));
        }
        balance(acctA, 70);
        balance(acctB, 5);
    }

    /**
     * Stores today's balance of the given amount, in the shared CNY currency under the org, with
     * datasource bei.
     */
    private void balance(DynamicObject acct, int amount) {
        save("bei_bankbalance", "company", org, "accountbank", acct, "currency", currency,
                "bizdate", DateUtils.getCurrentDate(), "amount", new BigDecimal(amount), "datasource", "bei");
    }

    /**
     * The grid under test is the entryentity entry of the form's model.
     */
    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    @Test
    void openingFillsOneRowPerAccountAndCurrencyForToday() {
        FormView view = Forms.open("bei_checkdetailcorrect");
        DynamicObjectCollection rows = rows(view);
        // The assertions rely on A-100 being row 0 and B-200 row 1. B-200, with balance 5 and no
        // details, is expected to show result false.
        assertEquals(2, rows.size());
        assertEquals(acctA.getPkValue(), rows.get(0).get("accountbank_id"));
        assertEquals(2, rows.get(0).getInt("count"));
        assertEquals(0, new BigDecimal(70).compareTo(rows.get(0).getBigDecimal("balance")));
        assertTrue(rows.get(0).getBoolean("result"));
        assertEquals(acctB.getPkValue(), rows.get(1).get("accountbank_id"));
        assertEquals(0, rows.get(1).getInt("count"));
        assertFalse(rows.get(1).getBoolean("result"));
        // org_id is read from row index 1, so the second row carries the org as well.
        assertEquals(org.getPkValue(), view.getModel().getValue("org_id", 1));
    }

    @Test
    void searchAndRefreshRefillTheGrid() {
        FormView view = Forms.open("bei_checkdetailcorrect");
        Map<String, List<Object>> chosen = new HashMap<>();
        chosen.put("company.id", Collections.singletonList(String.valueOf(org.getPkValue())));
        // The last argument, B-2, narrows the grid of the chosen company to B-200 alone.
        view.search(Collections.singletonList(new QFilter("bizdate", ">=", DateUtils.getCurrentDate())), chosen, "company.id", "B-2");
        assertEquals(1, rows(view).size());
        assertEquals(acctB.getPkValue(), rows(view).get(0).get("accountbank_id"));

        // Account C-300 has no bank but has today's balance. A search without text then brings it
        // in as a third row.
        balance(account("C-300", org, null, true), 9);
        view.search(Collections.singletonList(new QFilter("bizdate", ">=", DateUtils.getCurrentDate())), chosen, "company.id", null);
        assertEquals(3, rows(view).size());
        // This detail, stored after the search, is not counted until refresh rebuilds the grid.
        // Row 1 must then show a count of 1.
        save("bei_transdetail", "company", org, "accountbank", acctB, "currency", currency, "bizdate", DateUtils.getCurrentDate());
        view.invokeOperation("refresh");
        assertEquals(1, rows(view).get(1).getInt("count"));
    }

    @Test
    void onlineQueryRefusesNoRowsTooManyRowsAndAccountsWithoutInterfaceElsePassesTheRows() {
        // Four more interface accounts give six grid rows, one more than the limit of five named
        // in the third message.
        for (String number : new String[]{"C-1", "C-2", "C-3", "C-4"}) {
            balance(account(number, org, null, true), 1);
        }
        FormView view = Forms.open("bei_checkdetailcorrect");
        // The first call, with nothing selected, produces two messages: the tip and then the
        // error, in the order checked below.
        view.invokeOperation("balanceonlinequery");
        view.selectEntryRows("entryentity", 0, 1, 2, 3, 4, 5);
        view.invokeOperation("balanceonlinequery");
        // Rows 0 and 1 include B-200, whose account has no bank interface, so the operation is
        // refused with a message naming it.
        view.selectEntryRows("entryentity", 0, 1);
        view.invokeOperation("balanceonlinequery");
        assertEquals(Arrays.asList("tip: 请选择要执行的数据!", "error: 请选择要执行的数据。", "error: 最多只能选择5条数据。",
                "error: 银行账户B-200未开通银企接口。"), view.getMessages());

        // Rows 0 and 2 pass all three checks. The operation receives the selected indexes as the
        // JSON [0,2] and query=amount in its option, and the grid keeps all six rows.
        view.selectEntryRows("entryentity", 0, 2);
        OperateOption option = OperateOption.create();
        view.invokeOperation("balanceonlinequery", option);
        assertEquals("[0,2]", option.getVariableValue("selected"));
        assertEquals("amount", option.getVariableValue("query"));
        assertEquals(6, rows(view).size());
    }

    @Test
    void modifyBalanceOpensTheEditorWithTheSelectedAccounts() {
        FormView view = Forms.open("bei_checkdetailcorrect");
        // With no row selected, only the tip is shown and no editor opens.
        view.invokeOperation("modifybalance");
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据!"), view.getMessages());
        assertTrue(view.getShownForms().isEmpty());

        view.selectEntryRows("entryentity", 0);
        view.invokeOperation("modifybalance");
        FormView editor = view.lastShownForm();
        assertEquals("bei_modifydata", editor.getFormShowParameter().getFormId());
        JSONObject info = JSON.parseArray(editor.getFormShowParameter().getCustomParam("selectedInfos")).getJSONObject(0);
        assertEquals(acctA.getPkValue(), info.getLong("accountbankId"));
        assertEquals(org.getPkValue(), info.getLong("orgId"));
        assertEquals(currency.getPkValue(), info.getLong("currencyId"));
        assertEquals(0, new BigDecimal(70).compareTo(info.getBigDecimal("amount")));
        // Without a search, the editor gets today as its start and the following day as its end.
        assertEquals(DateUtils.getCurrentDate().getTime(), info.getDate("startDate").getTime());
        assertEquals(DateUtils.getNextDay(DateUtils.getCurrentDate(), 1).getTime(), info.getDate("endDate").getTime());

        Date start = DateUtils.getLastDay(DateUtils.getCurrentDate(), 2);
        Date end = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
        Map<String, List<Object>> chosen = new HashMap<>();
        chosen.put("company.id", Collections.singletonList(String.valueOf(org.getPkValue())));
        // After a search with a bizdate range, that range's own bounds (two days back and
        // tomorrow) are passed as start and end instead.
        view.search(Collections.singletonList(new QFilter("bizdate", ">=", start).and(new QFilter("bizdate", "<", end))), chosen, null, null);
        view.selectEntryRows("entryentity", 0);
        view.invokeOperation("modifybalance");
        info = JSON.parseArray(view.lastShownForm().getFormShowParameter().getCustomParam("selectedInfos")).getJSONObject(0);
        assertEquals(start.getTime(), info.getDate("startDate").getTime());
        assertEquals(end.getTime(), info.getDate("endDate").getTime());
    }

    @Test
    void importDetailOpensTheImportListAndTransDetailTheCurrentRowsDetails() {
        // A detail dated yesterday must stay out of the transdetail list, which is expected to
        // hold only A-100's two details of today.
        save("bei_transdetail", "company", org, "accountbank", acctA, "currency", currency, "bizdate", DateUtils.getLastDay(DateUtils.getCurrentDate(), 1));
        FormView view = Forms.open("bei_checkdetailcorrect");
        // another account's detail of the day, stored after the grid was counted
        save("bei_transdetail", "company", org, "accountbank", acctB, "currency", currency, "bizdate", DateUtils.getCurrentDate());
        // importdetail needs no selection; it shows a list whose bill form is
        // bei_betransdetail_imp.
        view.invokeOperation("importdetail");
        assertEquals("bei_betransdetail_imp", ((ListShowParameter) view.lastShownForm().getFormShowParameter()).getBillFormId());

        view.selectEntryRows("entryentity", 0);
        view.invokeOperation("transdetail");
        ListShowParameter details = (ListShowParameter) view.lastShownForm().getFormShowParameter();
        assertEquals("bei_transdetail", details.getBillFormId());
        assertEquals(String.valueOf(org.getPkValue()), details.getCustomParam("company.id"));
        assertEquals(String.valueOf(acctA.getPkValue()), details.getCustomParam("accountbank.id"));
        assertEquals(DateUtils.formatString(DateUtils.getCurrentDate(), "yyyy-MM-dd"), details.getCustomParam("bizdate"));
        assertEquals("bei_checkdetailcorrect", details.getCustomParam("source"));
        // The currency reaches the list as a filter, not as a custom parameter like company,
        // account and date.
        assertEquals("currency.id", details.getListFilterParameter().getQFilters().get(0).getProperty());
        assertEquals(2, view.lastShownForm().getListRows().size());

        // Row 1 is B-200, whose grid count was 0. No second list opens and a tip is shown, even
        // though a detail for it was stored after opening, so the decision follows the grid's
        // count.
        view.selectEntryRows("entryentity", 1);
        view.invokeOperation("transdetail");
        assertEquals(2, view.getShownForms().size());
        assertEquals("tip: 该账户当日没有交易明细。", lastMessage(view));
    }
}
