/*
 * Tests the electronic-receipt match-check grid, which sums transaction details and receipts into
 * one entryentity row per account and day. setUp saves one granted org with two accounts. Account
 * A gets two receipts today (one matched), one receipt yesterday and a matched 30 debit detail.
 * Account B gets a 9 credit detail and no receipt. The grid starts with two rows for today. The
 * tests then widen the date range, open a row's receipts, send unmatched receipts to matching and
 * launch a sync.
 */
package kd.tmc.bei.formplugin.elec;

import static kd.tmc.bei.formplugin.Fixture.account;
import static kd.tmc.bei.formplugin.Fixture.confirmSync;
import static kd.tmc.bei.formplugin.Fixture.grantedOrg;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class ElecMatchCheckPluginTest {
    /**
     * Set once per test instance, so every assertion in a test uses the same current date.
     */
    private final Date today = DateUtils.getCurrentDate();
    private DynamicObject org;
    private DynamicObject acctA;
    private DynamicObject acctB;
    private DynamicObject open;
    private FormView grid;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = grantedOrg("Org A");
        DynamicObject bank = save("bd_finorginfo", "name", "Bank 1", "bank_cate", save("bd_bankcgsetting", "name", "Cate 1"));
        acctA = account("A-1", org, bank, true);
        acctB = account("B-1", org, bank, true);
        // Account A's only unmatched receipt for today, whose id matchelec must send on its own.
        open = receipt(acctA, today, false);
        receipt(acctA, today, true);
        receipt(acctA, DateUtils.getLastDay(today, 1), false);
        save("bei_transdetail", "company", org, "accountbank", acctA, "bizdate", today, "debitamount", new BigDecimal(30), "ismatchereceipt", true);
        save("bei_transdetail", "company", org, "accountbank", acctB, "bizdate", today, "creditamount", new BigDecimal(9), "ismatchereceipt", false);
        grid = Forms.open("bei_elecmatchcheck");
    }

    private DynamicObject receipt(DynamicObject acct, Date day, boolean matched) {
        return save("bei_elecreceipt", "company", org, "accountbank", acct, "bizdate", day, "debitamount", new BigDecimal(30), "ismatch", matched);
    }

    private DynamicObjectCollection rows() {
        return grid.getModel().getEntryEntity("entryentity");
    }

    @Test
    void openingAndSearchingFillOneRowPerAccountAndDay() {
        assertEquals(2, rows().size());
        DynamicObject a = rows().get(0);
        // Row 0 is account A today: one detail, which is matched, and two receipts, one of them
        // matched. Yesterday's receipt is not counted yet.
        assertEquals(Arrays.asList(1, 1, 2, 1), Arrays.asList(a.getInt("detailcount"), a.getInt("detailmatchcount"), a.getInt("eleccount"), a.getInt("elecmatchcount")));
        // Account A's 30 debit shows as a debit balance of -30.
        assertEquals("-30", a.getBigDecimal("debitbalance").toPlainString());

        // Starting the range at yesterday adds account A's row for yesterday, giving three rows.
        // The company filter keeps the search on org A.
        grid.search(Collections.singletonList(new QFilter("bizdate", ">=", DateUtils.getLastDay(today, 1))),
                Collections.singletonMap("company.id", Collections.singletonList(String.valueOf(org.getPkValue()))), null, null);
        assertEquals(3, rows().size());

        // A receipt saved after the search only shows up after refresh, and row 2 then counts one
        // receipt.
        receipt(acctB, today, false);
        grid.invokeOperation("refresh");
        assertEquals(1, rows().get(2).getInt("eleccount"));
    }

    @Test
    void viewOpensTheRowsReceiptsAndMatchOpensTheUnmatchedOnes() {
        // Row 1, account B, has no receipt yet, so viewelec only shows a tip.
        grid.selectEntryRows("entryentity", 1);
        grid.invokeOperation("viewelec");
        assertEquals("tip: 无电子回单", grid.getMessages().get(0));

        receipt(acctB, today, true);
        // This matched receipt belongs to Org B but sits on account A. The opened list still holds
        // just two rows, so it is not listed alongside org A's receipts.
        save("bei_elecreceipt", "company", save("bos_org", "name", "Org B"), "accountbank", acctA, "bizdate", today, "ismatch", true);
        grid.selectEntryRows("entryentity", 0);
        grid.invokeOperation("viewelec");
        ListShowParameter list = (ListShowParameter) grid.lastShownForm().getFormShowParameter();
        assertEquals("bei_elecreceipt", list.getBillFormId());
        assertEquals(String.valueOf(acctA.getPkValue()), list.getCustomParam("accountbank.id"));
        assertEquals(2, grid.lastShownForm().getListRows().size());

        // Checks are cleared before matchelec. The match form still receives only the open
        // receipt's id, as a JSON array.
        grid.selectEntryRows("entryentity");
        grid.invokeOperation("matchelec");
        assertEquals(JSON.toJSONString(new Object[]{open.getPkValue()}), grid.lastShownForm().getFormShowParameter().getCustomParam("ids"));
    }

    @Test
    void syncPresetsTheDialogFromTheCheckedRowAndRunsOnItsConfirm() {
        // Sync needs exactly one checked row, so two checked rows give a tip.
        grid.selectEntryRows("entryentity", 0, 1);
        grid.invokeOperation("syncelec");
        assertEquals("tip: 请选择单条数据进行处理!", grid.getMessages().get(0));

        grid.selectEntryRows("entryentity", 1);
        // Row 0 is the current row while row 1 is checked. The dialog gets account B, so the
        // checked row decides rather than the focused one.
        grid.getModel().setEntryCurrentRowIndex("entryentity", 0);
        grid.invokeOperation("syncelec");
        FormView dialog = grid.lastShownForm();
        assertEquals(String.valueOf(acctB.getPkValue()), dialog.getFormShowParameter().getCustomParam("accountbank"));
        // The BANK-1 receipt saved after confirmSync proves the sync actually ran, beyond the
        // success message being shown.
        confirmSync(dialog, acctB, today);
        assertTrue(grid.getMessages().contains("success: 已开始下载电子回单，请稍后查看。"), grid.getMessages().toString());
        assertTrue(QueryServiceHelper.exists("bei_elecreceipt", new QFilter("receiptno", "=", "BANK-1").toArray()));
    }
}
