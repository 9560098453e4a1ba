/*
 * Drives the offline transaction-detail import list through its toolbar. It covers row filtering
 * by data source and account type, the chain from the file-recognition dialog to the processing
 * dialog, and the jump to the file log. It also covers the balance-update dialog and the receipt
 * preview. Each test clears Store and saves one real bank account, which detail() attaches to
 * every row so virtual-account filtering has something to compare against. openList sets the app
 * id because the visible buttons differ between the bei and cas apps.
 */
package kd.tmc.bei.formplugin.detail;

import static kd.tmc.bei.formplugin.Fixture.file;
import static kd.tmc.bei.formplugin.Fixture.lastMessage;
import static kd.tmc.bei.formplugin.Fixture.listParam;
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class TransDetailImportListTest {

    /**
     * The non-virtual account, recreated for each test; rows on it pass the list's account filter.
     */
    private DynamicObject real;

    @BeforeEach
    void clear() {
        Store.clear();
        real = save("bd_accountbanks", "bankaccountnumber", "6222-1", "isvirtual", false);
    }

    /**
     * Saves an import row on the real account. recfile is the value the file-log jump filters
     * billno on, and it is null for rows not imported from a file.
     */
    private DynamicObject detail(String datasource, String recfile) {
        return save("bei_betransdetail_imp", "datasource", datasource, "accountbank", real, "recfile", recfile);
    }

    private static FormView openList(String appId) {
        ListShowParameter param = listParam("bos_list", "bei_betransdetail_imp");
        param.setAppId(appId);
        return Forms.open(param);
    }

    @Test
    void listShowsImportedReceiptAndImageRowsOfRealAccountsAndCasButtonsOnlyInCas() {
        // Four data sources sit on the real account, plus one import row on a virtual account.
        // Only the import, receiptgen and fromimg rows are expected, so both the frombank row and
        // the virtual-account row must be filtered out.
        detail("import", null);
        detail("receiptgen", null);
        detail("fromimg", null);
        detail("frombank", null);
        DynamicObject virtual = save("bd_accountbanks", "bankaccountnumber", "V-1", "isvirtual", true);
        save("bei_betransdetail_imp", "datasource", "import", "accountbank", virtual);

        FormView list = openList("bei");
        List<String> shown = list.getListRows().stream().map(r -> r.getString("datasource")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("fromimg", "import", "receiptgen"), shown);
        // The list is expected to preset its modifytime control filter to the single value "13".
        assertEquals(Collections.singletonList("13"),
                ((BillList) list.getControl("billlistap")).getControlFilters().getFilter("modifytime"));
        // Under bei the pay-bill and receipt-generation buttons are hidden, while under cas
        // tblgenpaybill is visible.
        assertFalse(list.isVisible("tblgenpaybill"));
        assertFalse(list.isVisible("bar_genrec"));
        assertTrue(openList("cas").isVisible("tblgenpaybill"));
    }

    @Test
    void fileImportOpensRecognitionThenProcessingThenRefreshesWithSuccess() {
        FormView list = openList("bei");
        list.clickItem("tblfilerec");
        FormView recognition = list.lastShownForm();
        assertEquals("bei_transdetail_file_impl", recognition.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, recognition.getFormShowParameter().getOpenStyle().getShowType());

        // The recognition form returns a map, and its data entry is handed on unchanged as the
        // processing form's data parameter.
        Map<String, String> files = new HashMap<>();
        files.put("data", "[]");
        recognition.returnDataToParent(files);
        recognition.close();
        FormView process = list.lastShownForm();
        assertEquals("bei_transdetail_file_proc", process.getFormShowParameter().getFormId());
        assertEquals("[]", process.getFormShowParameter().getCustomParam("data"));

        // This row is saved after the list opened, so a row count of 1 proves the list reloads
        // when processing returns "success".
        detail("import", null);
        process.returnDataToParent("success");
        process.close();
        assertEquals(1, list.getListRows().size());
        assertEquals("success: 引入成功", lastMessage(list));
    }

    @Test
    void fileLogNeedsExactlyOneRowImportedFromAFile() {
        DynamicObject fromFile = detail("fromimg", "REC-001");
        DynamicObject typedIn = detail("import", null);
        FormView list = openList("bei");

        // Three failing clicks in order: nothing selected, two rows selected, and one row with no
        // recfile. Each click adds one tip, and none of them opens a form.
        list.clickItem("tblrecfilelog");
        list.selectRows(fromFile.getPkValue(), typedIn.getPkValue());
        list.clickItem("tblrecfilelog");
        list.selectRows(typedIn.getPkValue());
        list.clickItem("tblrecfilelog");
        assertEquals(Arrays.asList("tip: 请勾选离线明细数据", "tip: 请选择一条离线明细数据", "tip: 非文件识别引入离线明细数据"),
                list.getMessages());
        assertTrue(list.getShownForms().isEmpty());

        // Only a single selected row that has a recfile opens the log list, filtered on billno
        // equal to that recfile.
        list.selectRows(fromFile.getPkValue());
        list.clickItem("tblrecfilelog");
        ListShowParameter log = (ListShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("bei_transdetail_file_log", log.getBillFormId());
        assertEquals("billno", log.getListFilterParameter().getFilter().getProperty());
        assertEquals("REC-001", log.getListFilterParameter().getFilter().getValue());
    }

    @Test
    void updateAmountPresetsTheListsCompaniesAndShowsTheServicesMessagesOrSuccess() {
        DynamicObject org = save("bos_org", "name", "O1");
        Date mar2 = DateUtils.stringToDate("2024-03-02", "yyyy-MM-dd");
        // One row dated 2024-03-02. The loop runs the balance sync first for 03-01, which has no
        // rows, and then for 03-02, which has this row.
        save("bei_betransdetail_imp", "datasource", "import", "company", org, "accountbank", real, "currency",
                save("bd_currency", "number", "CNY"), "bizdate", mar2, "biztime", mar2, "transbalance", new BigDecimal(5));
        FormView list = openList("bei");
        ((BillList) list.getControl("billlistap")).getControlFilters().setFilter("company.id", Collections.singletonList(org.getPkValue()));
        for (String day : new String[]{"2024-03-01", "2024-03-02"}) {
            list.clickItem("tblupadteamount");
            FormView balance = list.lastShownForm();
            DynamicObjectCollection companies = (DynamicObjectCollection) balance.getModel().getValue("company");
            assertEquals(org.getPkValue(), companies.get(0).getDynamicObject("fbasedataid").getPkValue());
            balance.getModel().setValue("startdate", DateUtils.stringToDate(day, "yyyy-MM-dd"));
            balance.getModel().setValue("enddate", DateUtils.stringToDate(day, "yyyy-MM-dd"));
            balance.invokeOperation("syncautobalance");
            // The dialog closes after each run. Its messages land on the list in order: a tip for
            // the empty day, then success.
            assertTrue(balance.isClosed());
        }
        assertEquals(Arrays.asList("tip: 所选范围内没有离线交易明细，未生成账户余额。", "success: 自动生成余额操作成功。"), list.getMessages());
    }

    @Test
    void receiptOperationOpensThePreviewOfTheDetailsReceiptOrSaysThereIsNone() {
        DynamicObject detail = detail("receiptgen", null);
        DynamicObject unmatched = detail("import", null);
        // R0 has a file but no match entry for the detail. R1 links to the detail through
        // matchdetailentry.e_transdetailid, so the preview must come from R1.
        save("bei_elecreceipt", "receiptno", "R0", "fileservicepath", file("/receipt/r0.pdf", "%PDF-other"));
        DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");
        receipt.getDynamicObjectCollection("matchdetailentry").addNew().set("e_transdetailid", detail.getPkValue());
        save(receipt, "receiptno", "R1", "fileservicepath", file("/receipt/r.pdf", "%PDF-receipt"));
        FormView list = openList("bei");
        list.selectRows(detail.getPkValue());
        list.invokeOperation("receipt");
        FormShowParameter preview = list.lastShownForm().getFormShowParameter();
        assertEquals("bos_printpreview", preview.getFormId());
        // src mentions R1.pdf, which ties the preview to the matched receipt R1.
        assertTrue(((String) preview.getCustomParam("src")).contains("R1.pdf"));
        list.selectRows(unmatched.getPkValue());
        list.invokeOperation("receipt");
        // The unmatched row adds a tip but no second form, so the count of shown forms stays at
        // one.
        assertEquals(1, list.getShownForms().size());
        assertEquals("tip: 所选电子回单没有回单文件。", lastMessage(list));
    }
}
