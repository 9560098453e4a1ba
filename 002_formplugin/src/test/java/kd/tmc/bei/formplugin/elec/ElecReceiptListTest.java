/*
 * Tests the main electronic-receipt list. It covers hiding receipts on virtual accounts,
 * previewing receipt files, taking filters from list parameters and running a bank sync through
 * its dialog. setUp saves two receipts with files on a real account and one receipt on a virtual
 * account of the same org. The sync tests rely on confirmSync completing the dialog, and on
 * receipt BANK-1 appearing only when the sync ran for a chosen account.
 */
package kd.tmc.bei.formplugin.elec;

import static kd.tmc.bei.formplugin.Fixture.confirmSync;
import static kd.tmc.bei.formplugin.Fixture.file;
import static kd.tmc.bei.formplugin.Fixture.listParam;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class ElecReceiptListTest {
    private DynamicObject org;
    private DynamicObject acct;
    private DynamicObject r1;
    private DynamicObject r2;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = save("bos_org", "name", "Org A");
        acct = save("bd_accountbanks", "bankaccountnumber", "A-1", "company", org, "isvirtual", false);
        DynamicObject virtual = save("bd_accountbanks", "bankaccountnumber", "V-1", "company", org, "isvirtual", true);
        r1 = save("bei_elecreceipt", "receiptno", "R1", "accountbank", acct, "fileservicepath", file("/r/1.pdf", "%PDF-1"));
        r2 = save("bei_elecreceipt", "receiptno", "R2", "accountbank", acct, "fileservicepath", file("/r/2.pdf", "%PDF-2"));
        // RV has no file and sits on a virtual account, and the list must leave it out.
        save("bei_elecreceipt", "receiptno", "RV", "accountbank", virtual);
    }

    @Test
    void listHidesVirtualAccountsAndOpensReceiptFiles() {
        FormView list = Forms.openList("bei_elecreceipt");
        assertEquals(Arrays.asList("R1", "R2"), list.getListRows().stream().map(r -> r.getString("receiptno")).collect(Collectors.toList()));

        // Two selected receipts open two previews, one for each file.
        list.selectRows(r1.getPkValue(), r2.getPkValue());
        list.invokeOperation("printpreview");
        assertEquals(2, list.getShownForms().size());
        assertEquals("bos_printpreview", list.lastShownForm().getFormShowParameter().getFormId());

        // viewreceipt on one row adds a third shown form, because shown forms accumulate on the
        // list across operations.
        list.selectRows(r2.getPkValue());
        list.invokeOperation("viewreceipt");
        assertEquals(3, list.getShownForms().size());
    }

    @Test
    void filterPanelTakesTheCheckGridsCompanyAccountAndDate() {
        ListShowParameter param = listParam("bos_list", "bei_elecreceipt");
        // The ids go in as strings and come back unchanged in the list's control filters.
        param.setCustomParam("company.id", String.valueOf(org.getPkValue()));
        param.setCustomParam("accountbank.id", String.valueOf(acct.getPkValue()));
        // A single bizdate parameter becomes a range filter with the same start and end day.
        param.setCustomParam("bizdate", "2024-05-06");
        BillList list = Forms.open(param).getControl("billlistap");
        assertEquals(Collections.singletonList(String.valueOf(org.getPkValue())), list.getControlFilters().getFilter("company.id"));
        assertEquals(Collections.singletonList(String.valueOf(acct.getPkValue())), list.getControlFilters().getFilter("accountbank.id"));
        assertEquals(Arrays.asList("2024-05-06", "2024-05-06"), list.getControlFilters().getFilter("bizdate"));
    }

    @Test
    void syncDialogReturningTheChosenAccountsAndDatesRunsTheSync() {
        FormView list = Forms.openList("bei_elecreceipt");
        list.clickItem("barsynelec");
        FormView dialog = list.lastShownForm();
        assertEquals("bei_synelecreceipt", dialog.getFormShowParameter().getFormId());
        Date today = DateUtils.getCurrentDate();
        dialog.getModel().setValue("startdate", today);
        dialog.getModel().setValue("enddate", today);
        // Before confirming, the account is added to the dialog's accountbank entry under
        // fbasedataid.
        dialog.getModel().getDataEntity().getDynamicObjectCollection("accountbank").addNew().set("fbasedataid", acct);
        confirmSync(dialog, acct, today);
        assertTrue(list.getMessages().contains("success: 已开始下载电子回单，请稍后查看。"), list.getMessages().toString());
        assertTrue(QueryServiceHelper.exists("bei_elecreceipt", new QFilter("receiptno", "=", "BANK-1").toArray()));
    }

    @Test
    void syncDialogConfirmedWithNoAccountClosesAndDownloadsNothing() {
        // No account is added to the dialog here, so BANK-1 is never saved even though confirmSync
        // is given acct. The dialog still closes and the success message still shows.
        FormView list = Forms.openList("bei_elecreceipt");
        list.clickItem("barsynelec");
        FormView dialog = list.lastShownForm();
        dialog.getModel().setValue("startdate", DateUtils.getCurrentDate());
        dialog.getModel().setValue("enddate", DateUtils.getCurrentDate());
        confirmSync(dialog, acct, DateUtils.getCurrentDate());
        assertTrue(dialog.isClosed());
        assertTrue(list.getMessages().contains("success: 已开始下载电子回单，请稍后查看。"), list.getMessages().toString());
        assertFalse(QueryServiceHelper.exists("bei_elecreceipt", new QFilter("receiptno", "=", "BANK-1").toArray()));
    }
}
