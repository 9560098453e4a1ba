package kd.tmc.bei.formplugin.elec;

import static kd.tmc.bei.formplugin.elec.ElecData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class ReceiptMatchEditTest {
    private final Date day = DateUtils.stringToDate("2024-05-06", "yyyy-MM-dd");
    private DynamicObject org;
    private DynamicObject cur;
    private DynamicObject acct;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = save("bos_org", "name", "Org A");
        cur = save("bd_currency", "number", "CNY");
        acct = save("bd_accountbanks", "bankaccountnumber", "A-1", "company", org);
    }

    private DynamicObject receipt(String no, int debit, int credit, Object... more) {
        DynamicObject r = save("bei_elecreceipt", "receiptno", no, "billno", "B-" + no, "company", org, "accountbank", acct,
                "currency", cur, "bizdate", day, "debitamount", new BigDecimal(debit), "creditamount", new BigDecimal(credit), "ismatch", false);
        for (int i = 0; i < more.length; i += 2) {
            r.set((String) more[i], more[i + 1]);
        }
        return resave(r);
    }

    private static DynamicObject resave(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private DynamicObject detail(int debit, int credit) {
        return save("bei_transdetail", "company", org, "accountbank", acct, "currency", cur, "bizdate", day, "receiptno", "",
                "debitamount", new BigDecimal(debit), "creditamount", new BigDecimal(credit), "ismatchereceipt", false);
    }

    private static FormView open(DynamicObject... receipts) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bei_receiptmatch");
        p.setCustomParam("ids", JSON.toJSONString(Arrays.stream(receipts).map(DynamicObject::getPkValue).toArray()));
        p.setCustomParam("accountbanks", JSON.toJSONString(new Object[]{receipts[0].getDynamicObject("accountbank").getPkValue()}));
        return Forms.open(p);
    }

    private static Set<Object> rows(FormView v, String list) {
        return ((BillList) v.getControl(list)).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    private static Set<Object> ids(DynamicObject... objs) {
        return Arrays.stream(objs).map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    @Test
    void clickingAReceiptListsCandidateDetailsByTheOptions() {
        DynamicObject r = receipt("E1", 100, 0);
        DynamicObject t100 = detail(100, 0);
        DynamicObject t60 = detail(60, 0);
        DynamicObject t200 = detail(200, 0);
        DynamicObject matched = detail(100, 0);
        matched.set("ismatchereceipt", true);
        resave(matched);
        FormView v = open(r, receipt("E2", 0, 50));
        assertEquals(2, rows(v, "billlistap_elec").size());
        v.selectListRows("billlistap_elec", r.getPkValue());
        assertEquals(ids(t100, t60, t200), rows(v, "billlistap_tran"));
        v.getModel().setValue("moneyexactmatch", true);
        assertEquals(ids(t100), rows(v, "billlistap_tran"));
        v.getModel().setValue("includelessbizmoney", true);
        assertEquals(ids(t100, t60), rows(v, "billlistap_tran"));
        v.getModel().setValue("includematched", true);
        assertEquals(ids(t100, t60, matched), rows(v, "billlistap_tran"));
        v.clickItem("refresh");
        assertTrue(v.getMessages().contains("success: 刷新成功"));
    }

    @Test
    void handMatchOfOneReceiptWithSeveralDetails() {
        DynamicObject r = receipt("E1", 100, 0);
        DynamicObject t60 = detail(60, 0);
        DynamicObject t40 = detail(40, 0);
        DynamicObject t30 = detail(30, 0);
        FormView v = open(r);
        v.selectListRows("billlistap_elec", r.getPkValue());
        v.selectListRows("billlistap_tran", t60.getPkValue(), t30.getPkValue());
        v.clickItem("handmatch");
        assertTrue(v.getMessages().get(0).startsWith("error: 所选电子回单与银行交易明细的银行账户"), v.getMessages().toString());

        v.selectListRows("billlistap_tran", t60.getPkValue(), t40.getPkValue());
        v.clickItem("handmatch");
        assertEquals("success: 匹配成功", v.getMessages().get(1));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(r.getPkValue(), "bei_elecreceipt");
        assertTrue(stored.getBoolean("ismatch"));
        assertEquals(ids(t60, t40), stored.getDynamicObjectCollection("matchdetailentry").stream()
                .map(e -> (Object) e.getLong("e_transdetailid")).collect(Collectors.toSet()));
        DynamicObject t = BusinessDataServiceHelper.loadSingle(t40.getPkValue(), "bei_transdetail");
        assertTrue(t.getBoolean("ismatchereceipt"));
        assertEquals("E1", t.getString("receiptno"));
        assertTrue(rows(v, "billlistap_elec").isEmpty());
    }

    @Test
    void autoMatchPairsReceiptsAndDetailsThatAgree() {
        DynamicObject r1 = receipt("E1", 0, 50);
        DynamicObject r2 = receipt("E2", 0, 70);
        DynamicObject t50 = detail(0, 50);
        detail(0, 80);
        FormView v = open(r1, r2);
        v.selectListRows("billlistap_elec", r1.getPkValue());
        v.clickItem("automatch");
        assertEquals("success: 匹配完成，成功匹配1条数据。", v.getMessages().get(0));
        assertTrue(BusinessDataServiceHelper.loadSingle(r1.getPkValue(), "bei_elecreceipt").getBoolean("ismatch"));
        assertEquals("E1", BusinessDataServiceHelper.loadSingle(t50.getPkValue(), "bei_transdetail").getString("receiptno"));
        assertEquals(ids(r2), rows(v, "billlistap_elec"));
    }

    @Test
    void generateDetailsSkipsWhatCannotBeGeneratedAndCountsEachFailureOnce() {
        DynamicObject ok = receipt("E1", 100, 0, "detailid", "D-1");
        DynamicObject noNumber = receipt("", 5, 0);
        DynamicObject dup1 = receipt("E3", 6, 0, "detailid", "D-2");
        DynamicObject dup2 = receipt("E4", 7, 0, "detailid", "D-2");
        DynamicObject known = receipt("E5", 8, 0, "detailid", "D-3");
        save("bei_transdetail", "detailid", "D-3");
        FormView v = open(ok, noNumber, dup1, dup2, known);
        v.selectListRows("billlistap_elec", ok.getPkValue());
        v.selectListRows("billlistap_elec", ok.getPkValue(), noNumber.getPkValue(), dup1.getPkValue(), dup2.getPkValue(), known.getPkValue());
        v.clickItem("gentrandetail");
        String message = v.getMessages().get(0);
        assertTrue(message.startsWith("message: 共5张单据，生成交易明细数据成功1条，失败4条。"), message);
        List<DynamicObject> generated = Arrays.asList(BusinessDataServiceHelper.load("bei_transdetail", "id",
                new QFilter[]{new QFilter("datasource", "=", "receiptgen")}));
        assertEquals(1, generated.size());
        assertEquals("D-1", generated.get(0).getString("detailid"));
        assertEquals("E1", generated.get(0).getString("receiptno"));
        assertTrue(BusinessDataServiceHelper.loadSingle(ok.getPkValue(), "bei_elecreceipt").getBoolean("ismatch"));
        assertEquals(ids(noNumber, dup1, dup2, known), rows(v, "billlistap_elec"));
    }
}
