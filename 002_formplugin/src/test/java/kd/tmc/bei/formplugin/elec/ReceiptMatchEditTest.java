/*
 * Tests for the receipt-match form, run against an in-memory store. setUp clears the store and
 * saves one org and one bank account with a currency. The receipt and detail helpers save
 * electronic receipts and transaction details on that same org, account, currency and day. show
 * opens the form with the receipt ids and the account id passed as JSON custom params, and open
 * also selects the first receipt. The tests then switch option fields, click toolbar items, and
 * check both bill lists and the reloaded records for candidate filtering, hand matching, auto
 * matching and detail generation.
 */
package kd.tmc.bei.formplugin.elec;

import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class ReceiptMatchEditTest {
    /**
     * Every receipt and detail shares this business date, so the day-exact option only drops a row
     * whose bizdate is moved off it on purpose.
     */
    private final Date day = DateUtils.stringToDate("2024-05-06", "yyyy-MM-dd");
    private DynamicObject org;
    private DynamicObject acct;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = save("bos_org", "name", "Org A");
        acct = save("bd_accountbanks", "bankaccountnumber", "A-1", "company", org, "currency", save("bd_currency", "number", "CNY"));
    }

    /**
     * Saves an unmatched receipt on the shared org, account and currency. billno is the receipt
     * number with a B- prefix. detailid is stored as given, so tests can make duplicate or already
     * known detail ids.
     */
    private DynamicObject receipt(String no, int debit, int credit, String detailid) {
        return save("bei_elecreceipt", "receiptno", no, "billno", "B-" + no, "company", org, "accountbank", acct, "currency", acct.get("currency"),
                "bizdate", day, "debitamount", new BigDecimal(debit), "creditamount", new BigDecimal(credit), "ismatch", false, "detailid", detailid);
    }

    /**
     * Saves a detail with an empty receipt number. matched sets ismatchereceipt, and such a detail
     * only appears among the candidates once includematched is on.
     */
    private DynamicObject detail(int debit, int credit, boolean matched) {
        return save("bei_transdetail", "company", org, "accountbank", acct, "currency", acct.get("currency"), "bizdate", day, "receiptno", "",
                "debitamount", new BigDecimal(debit), "creditamount", new BigDecimal(credit), "ismatchereceipt", matched);
    }

    /**
     * Opens bei_receiptmatch with no row selected, so a test can set options before any receipt
     * click.
     */
    private FormView show(DynamicObject... receipts) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bei_receiptmatch");
        p.setCustomParam("ids", JSON.toJSONString(ids(receipts)));
        p.setCustomParam("accountbanks", JSON.toJSONString(new Object[]{acct.getPkValue()}));
        return Forms.open(p);
    }

    /**
     * Selecting the first receipt is what fills billlistap_tran with its candidates. receipts must
     * hold at least one element, or receipts[0] throws.
     */
    private FormView open(DynamicObject... receipts) {
        FormView v = show(receipts);
        v.selectListRows("billlistap_elec", receipts[0].getPkValue());
        return v;
    }

    /**
     * Collects the primary keys of the rows now in the named bill list, as a set so that row order
     * plays no part.
     */
    private static Set<Object> rows(FormView v, String list) {
        return ((BillList) v.getControl(list)).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    private static Set<Object> ids(DynamicObject... objs) {
        return Arrays.stream(objs).map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    /**
     * Reloads by primary key and entity name, so the asserts see what an operation saved rather
     * than the in-memory instance the test holds.
     */
    private static DynamicObject load(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    @Test
    void clickingAReceiptListsCandidateDetailsByTheOptions() {
        DynamicObject t100 = detail(100, 0, false);
        DynamicObject t60 = detail(60, 0, false);
        DynamicObject t200 = detail(200, 0, false);
        DynamicObject matched = detail(100, 0, true);
        // Same debit of 100 as t100, but dated the day before, so it drops out once
        // bizdateexactmatch is on.
        DynamicObject dayBefore = save(detail(100, 0, false), "bizdate", DateUtils.getLastDay(day, 1));
        FormView v = open(receipt("E1", 100, 0, ""), receipt("E2", 0, 50, ""));
        assertEquals(2, rows(v, "billlistap_elec").size());
        // With no options set, the four unmatched details are listed, including the one dated a
        // day earlier. The matched detail is not listed.
        assertEquals(ids(t100, t60, t200, dayBefore), rows(v, "billlistap_tran"));
        v.getModel().setValue("bizdateexactmatch", true);
        assertEquals(ids(t100, t60, t200), rows(v, "billlistap_tran"));
        v.getModel().setValue("moneyexactmatch", true);
        // Money exact keeps only the detail whose debit equals E1's 100.
        assertEquals(ids(t100), rows(v, "billlistap_tran"));
        v.getModel().setValue("includelessbizmoney", true);
        // includelessbizmoney brings back t60, since 60 is below 100, but not t200.
        assertEquals(ids(t100, t60), rows(v, "billlistap_tran"));
        v.getModel().setValue("includematched", true);
        // includematched adds the matched detail of 100.
        assertEquals(ids(t100, t60, matched), rows(v, "billlistap_tran"));
        v.clickItem("refresh");
        assertEquals("success: 刷新成功", v.getMessages().get(0));
    }

    @Test
    void anOptionBeforeAnyReceiptClickAndAReceiptWithoutAccountLeaveTheFormWorking() {
        // Saving with accountbank null gives a receipt without an account. The form must still
        // take an option change before any selection and then list no candidates.
        DynamicObject noAccount = save(receipt("E1", 100, 0, ""), "accountbank", null);
        detail(100, 0, false);
        FormView v = show(noAccount);
        v.getModel().setValue("moneyexactmatch", true);
        v.selectListRows("billlistap_elec", noAccount.getPkValue());
        assertTrue(rows(v, "billlistap_tran").isEmpty());
    }

    @Test
    void handMatchOfOneReceiptWithSeveralDetails() {
        DynamicObject r = receipt("E1", 100, 0, "");
        DynamicObject t60 = detail(60, 0, false);
        DynamicObject t40 = detail(40, 0, false);
        FormView v = open(r);
        // The pair 60 + 30 sums to 90 against the receipt's 100, and the click gives an error
        // message. t60 is reused in the next try, so the refused click left it free.
        v.selectListRows("billlistap_tran", t60.getPkValue(), detail(30, 0, false).getPkValue());
        v.clickItem("handmatch");
        assertTrue(v.getMessages().get(0).startsWith("error: 所选电子回单与银行交易明细的银行账户"));

        // 60 + 40 equals 100. The receipt is then stored as matched with one matchdetailentry row
        // per detail, each detail takes the receipt number E1, and the receipt leaves the list.
        v.selectListRows("billlistap_tran", t60.getPkValue(), t40.getPkValue());
        v.clickItem("handmatch");
        assertEquals("success: 匹配成功", v.getMessages().get(1));
        assertTrue(load(r).getBoolean("ismatch"));
        assertEquals(2, load(r).getDynamicObjectCollection("matchdetailentry").size());
        assertTrue(load(t40).getBoolean("ismatchereceipt"));
        assertEquals("E1", load(t40).getString("receiptno"));
        assertTrue(rows(v, "billlistap_elec").isEmpty());
    }

    @Test
    void autoMatchPairsReceiptsAndDetailsThatAgree() {
        DynamicObject r1 = receipt("E1", 0, 50, "");
        DynamicObject r2 = receipt("E2", 0, 70, "");
        DynamicObject t50 = detail(0, 50, false);
        detail(0, 80, false);
        FormView v = open(r1, r2);
        // E1's credit 50 pairs with the credit-50 detail. E2's credit 70 is offered only an 80
        // detail, so the message counts one match and E2 stays listed.
        v.clickItem("automatch");
        assertEquals("success: 匹配完成，成功匹配1条数据。", v.getMessages().get(0));
        assertTrue(load(r1).getBoolean("ismatch"));
        assertEquals("E1", load(t50).getString("receiptno"));
        assertEquals(ids(r2), rows(v, "billlistap_elec"));
    }

    @Test
    void generateDetailsSkipsWhatCannotBeGeneratedAndCountsEachFailureOnce() {
        // ok is the only receipt that can be generated. noNumber has an empty receipt number, dup1
        // and dup2 share detail id D-2, and known reuses D-3, which the detail saved below already
        // carries. That makes 1 success and 4 failures out of 5.
        DynamicObject ok = receipt("E1", 100, 0, "D-1");
        DynamicObject noNumber = receipt("", 5, 0, "");
        DynamicObject dup1 = receipt("E3", 6, 0, "D-2");
        DynamicObject dup2 = receipt("E4", 7, 0, "D-2");
        DynamicObject known = receipt("E5", 8, 0, "D-3");
        save("bei_transdetail", "detailid", "D-3");
        FormView v = open(ok, noNumber, dup1, dup2, known);
        v.selectListRows("billlistap_elec", ids(ok, noNumber, dup1, dup2, known).toArray());
        v.clickItem("gentrandetail");
        assertTrue(v.getMessages().get(0).startsWith("message: 共5张单据，生成交易明细数据成功1条，失败4条。"), v.getMessages().get(0));
        // Generated details are found by datasource receiptgen. Exactly one exists, and it carries
        // D-1.
        DynamicObject[] generated = BusinessDataServiceHelper.load("bei_transdetail", "id", new QFilter[]{new QFilter("datasource", "=", "receiptgen")});
        assertEquals(1, generated.length);
        assertEquals("D-1", generated[0].getString("detailid"));
        // The receipt that produced a detail is marked matched and leaves the list, while all four
        // failures stay.
        assertTrue(load(ok).getBoolean("ismatch"));
        assertEquals(ids(noNumber, dup1, dup2, known), rows(v, "billlistap_elec"));
    }
}
