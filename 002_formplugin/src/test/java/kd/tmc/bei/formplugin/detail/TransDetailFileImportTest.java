/*
 * Covers importing offline transaction details from statement files via the bei_betransdetail_imp
 * list. A dialog takes uploaded files and recognises them through the bank handler named in
 * bei_ocrbankstate_set. It checks each file, stores every recognised one as a
 * bei_transdetail_file_rec, and marks each file with a status. Confirming runs the import in a
 * progress form, which writes details and a file log and removes the records. setUp stores an SGD
 * account at the bank, an all-org permit for user 1, and IMP and FL code rules. Statements are
 * built as JSON pages of table cells.
 */
package kd.tmc.bei.formplugin.detail;

import static kd.tmc.bei.formplugin.Fixture.lastMessage;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;

class TransDetailFileImportTest {
    private DynamicObject account;
    private DynamicObject sgd;

    @BeforeEach
    void setUp() {
        Store.clear();
        DynamicObject org = save("bos_org", "number", "SG01", "name", "Org SG");
        sgd = save("bd_currency", "number", "SGD", "name", "Singapore Dollar");
        account = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", sgd);
        save(account, "bankaccountnumber", "501234567001", "createorg", org, "company", org,
                "bank", save("bd_finorginfo", "name", "OCBC"), "isvirtual", false);
        // allorg true grants user 1 every org, so no per-org grant is needed.
        save("perm_userorg", "user", 1L, "allorg", true);
        save("bos_coderule", "bizobject", "bei_betransdetail_imp", "prefix", "IMP", "enable", true);
        save("bos_coderule", "bizobject", "bei_transdetail_file_log", "prefix", "FL", "enable", true);
        // The statement pages built below carry this keyword as a table header, along with the
        // bank name and account number.
        save("bei_ocrbankstate_set", "name", "OCBC", "keyword", "Daily Statement of Account", "enable", "1",
                "execlasspath", "kd.tmc.bei.formplugin.detail.bank.OCBCBankTransDetailDeal");
    }

    @AfterEach
    void release() {
        // Releases the hold set by the cancellation tests, so later tests run their pool work
        // directly again.
        ThreadPools.hold(false);
    }

    /**
     * Each text becomes one cell object with a text key in a table row.
     */
    private static JSONArray cells(String... texts) {
        JSONArray row = new JSONArray();
        for (String text : texts) {
            row.add(new JSONObject().fluentPut("text", text));
        }
        return row;
    }

    /**
     * A page holds one table whose cell array is the given rows, under the given header and with
     * empty tableEnds.
     */
    private static JSONObject page(String header, JSONArray... rows) {
        JSONObject table = new JSONObject().fluentPut("cell", new JSONArray(Arrays.asList((Object[]) rows)));
        return new JSONObject().fluentPut("tableHeader", header).fluentPut("tableEnds", "")
                .fluentPut("tableData", new JSONArray(Collections.singletonList(table)));
    }

    /** An OCBC statement as the OCR engine reads it: a header page with the account and totals, a page of lines. */
    private static byte[] statement(String debitTotal, String lastBalance) {
        // The header gives the account number with its currency, then a debit count and total and
        // a credit count and total of 50.00. Against lines of debit 100.00 and credit 50.00, a
        // debitTotal of 100.00 agrees and 120.00 does not.
        String header = "OCBC\n Account Number  \n501234567001 - SGD\n Debits\n1\nTotal\n" + debitTotal
                + "\n Credits\n1\nTotal\n50.00";
        // The second page's lines are a fee of 100.00 leaving 900.00, then a receipt of 50.00
        // leaving lastBalance.
        JSONObject data = new JSONObject().fluentPut("pageData", new JSONArray(Arrays.asList(
                page("Daily Statement of Account", cells(header)),
                page("", cells("01 Dec 2026", "01 Dec 2026", "Fee", "100.00", "", "900.00"),
                        cells("02 Dec 2026", "02 Dec 2026", "Receipt", "", "50.00", lastBalance)))));
        // The result is wrapped as data, holding one entry with pageData, and uploaded as UTF-8
        // JSON bytes.
        return new JSONObject().fluentPut("data", new JSONArray(Collections.singletonList(data)))
                .toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    /** From the offline detail list: file import, upload the files, recognise, poll until done. */
    private static FormView recognise(FormView list, String[] names, byte[]... files) {
        // tblfilerec opens the import dialog. Files go into its attachment panel by name, and
        // btnupload starts recognition, which must reach 100 on the progress bar before the result
        // is read.
        list.clickItem("tblfilerec");
        FormView impl = list.lastShownForm();
        AttachmentPanel panel = impl.getControl("attachmentpanelap");
        for (int i = 0; i < files.length; i++) {
            panel.upload(names[i], files[i]);
        }
        impl.click("btnupload");
        assertEquals(100, impl.poll("progressbarap"));
        return impl;
    }

    private static List<DynamicObject> rows(String entity) {
        return Store.loadAll(entity);
    }

    @Test
    void uploadRecognisesStatementsChecksThemAndShowsEachFilesStatus() throws Exception {
        // A stored detail dated the day of the second statement line, with credit 50.00 and
        // balance 960.00, makes the file ending at 960.00 a duplicate. The first file, ending at
        // 950.00, still passes.
        save("bei_transdetail", "accountbank", account, "currency", sgd, "bizdate",
                new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-02"), "debitamount", BigDecimal.ZERO,
                "creditamount", new BigDecimal("50.00"), "transbalance", new BigDecimal("960.00"));
        FormView list = Forms.openList("bei_betransdetail_imp");
        list.clickItem("tblfilerec");
        // Before any upload the OK button is hidden, and pressing upload with no files gives an
        // error.
        FormView empty = list.lastShownForm();
        assertFalse(empty.isVisible("btnok"));
        empty.click("btnupload");
        assertEquals(Collections.singletonList("error: 请上传数据文件后操作"), empty.getMessages());

        // Four files are uploaded. ok is consistent; bad states a debit total of 120.00 against
        // 100.00 of lines; dup matches the stored detail; and the image bytes hold no table, so
        // recognition fails for them.
        FormView impl = recognise(list, new String[]{"ok.json", "bad.json", "dup.json", "photo.jpg"},
                statement("100.00", "950.00"), statement("120.00", "950.00"), statement("100.00", "960.00"),
                "not a statement".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, ((Wizard) impl.getControl("wizardap")).getWizardCurrentStep().get("currentStep"));
        assertFalse(impl.isVisible("btnupload"));
        assertTrue(impl.isVisible("btnok"));
        List<DynamicObject> entries = impl.getModel().getEntryEntity("entryentity");
        // Status S covers all three statements, including the two that fail the check; only the
        // unreadable file is F.
        assertEquals(Arrays.asList("S", "S", "S", "F"),
                entries.stream().map(e -> e.getString("status")).collect(Collectors.toList()));
        assertEquals("校验通过", entries.get(0).getString("prevalidate"));
        assertEquals("校验不通过，借方明细汇总金额与借方总金额不一致\n", entries.get(1).getString("prevalidate"));
        assertEquals("校验不通过，存在重复数据", entries.get(2).getString("prevalidate"));
        assertEquals("no table recognised in the file", entries.get(3).getString("failurereason"));
        // Recognised files are stored under the /importfile/ path prefix.
        assertEquals("/importfile/", entries.get(0).getString("fileurl").substring(0, 12));
        assertEquals("3张识别成功", impl.getModel().getValue("success"));
        assertEquals("1张识别失败", impl.getModel().getValue("failure"));
        // Only rows 0 to 2, the successfully recognised files, are preselected.
        assertArrayEquals(new int[]{0, 1, 2}, ((EntryGrid) impl.getControl("entryentity")).getSelectRows());

        List<DynamicObject> recs = rows("bei_transdetail_file_rec");
        assertEquals(3, recs.size());
        DynamicObject rec = recs.get(0);
        assertEquals(entries.get(0).getString("requestid"), rec.getString("requestid"));
        assertEquals(account.getPkValue(), rec.getDynamicObject("accountbank").getPkValue());
        assertEquals(2, rec.getInt("count"));
        assertEquals(2, rec.getDynamicObjectCollection("entryentity").size());
        DynamicObject line = rec.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("SGD", line.getDynamicObject("currency").getString("number"));
        assertEquals(0, new BigDecimal("950.00").compareTo(line.getBigDecimal("transbalance")));

        // viewdetail on row 1 opens bei_transdetail_filedata, passing that row's requestid as the
        // file parameter.
        impl.selectEntryRows("entryentity", 1);
        impl.invokeOperation("viewdetail");
        FormView detail = impl.lastShownForm();
        assertEquals("bei_transdetail_filedata", detail.getFormShowParameter().getFormId());
        assertEquals(entries.get(1).getString("requestid"), detail.getFormShowParameter().getCustomParam("file"));
    }

    @Test
    void filesFailingToBeReadAreListedAsFailedEvenWhenAllFail() {
        // An empty file cannot be read. It is listed as F with a reason starting with a fixed
        // prefix, and the success count is 0. OK with that row selected only shows a tip and
        // leaves the dialog open.
        FormView impl = recognise(Forms.openList("bei_betransdetail_imp"), new String[]{"empty.pdf"}, new byte[0]);
        DynamicObject entry = impl.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("F", entry.getString("status"));
        assertTrue(entry.getString("failurereason").startsWith("未成功解析:"));
        assertEquals("0张识别成功", impl.getModel().getValue("success"));
        impl.selectEntryRows("entryentity", 0);
        impl.click("btnok");
        assertEquals("tip: 没有识别成功的文件，无需引入", impl.getMessages().get(0));
        assertFalse(impl.isClosed());
    }

    @Test
    void aStatementWithoutItsAccountHeaderFailsAndIsStillRecorded() {
        // The keyword appears only on the second page, which ends the table; the first page has
        // lines but no account header. Recognition fails with the account-not-found reason, yet a
        // file record is still stored.
        JSONObject data = new JSONObject().fluentPut("pageData", new JSONArray(Arrays.asList(
                page("", cells("01 Dec 2026", "01 Dec 2026", "Fee", "100.00", "", "900.00")),
                page("", cells("Daily Statement of Account")).fluentPut("tableEnds", "End"))));
        byte[] file = new JSONObject().fluentPut("data", new JSONArray(Collections.singletonList(data)))
                .toJSONString().getBytes(StandardCharsets.UTF_8);
        FormView impl = recognise(Forms.openList("bei_betransdetail_imp"), new String[]{"cut.json"}, file);
        DynamicObject entry = impl.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("F", entry.getString("status"));
        assertEquals("华侨银行账号：在系统中未找到", entry.getString("failurereason"));
        assertEquals(1, rows("bei_transdetail_file_rec").size());
    }

    @Test
    void okImportsTheSelectedFilesAsOfflineDetailsAndRefreshesTheList() {
        FormView list = Forms.openList("bei_betransdetail_imp");
        // OK opens bei_transdetail_file_proc in the list, which closes itself at 100 and leaves a
        // success message there.
        FormView impl = recognise(list, new String[]{"ok.json"}, statement("100.00", "950.00"));
        String requestId = impl.getModel().getEntryEntity("entryentity").get(0).getString("requestid");
        impl.click("btnok");
        FormView process = list.lastShownForm();
        assertEquals("bei_transdetail_file_proc", process.getFormShowParameter().getFormId());
        assertEquals(100, process.poll("progressbarap"));

        assertTrue(process.isClosed());
        assertEquals("success: 引入成功", lastMessage(list));
        List<DynamicObject> details = list.getListRows();
        assertEquals(2, details.size());
        // One log is numbered from the FL rule as FL000001 and keeps the file's requestid and
        // name. Each of the two details gets datasource fromimg, that log number as recfile, the
        // account, and its own IMP bill number.
        DynamicObject log = rows("bei_transdetail_file_log").get(0);
        assertEquals("FL000001", log.getString("billno"));
        assertEquals(requestId, log.getString("requestid"));
        assertEquals("ok.json", log.getString("filename"));
        for (DynamicObject d : details) {
            assertEquals("fromimg", d.getString("datasource"));
            assertEquals("FL000001", d.getString("recfile"));
            assertEquals(account.getPkValue(), d.getDynamicObject("accountbank").getPkValue());
        }
        assertEquals(2, details.stream().map(d -> String.valueOf(d.getString("billno")))
                .filter(no -> no.startsWith("IMP")).distinct().count());
        // The file record is removed once its details are imported.
        assertTrue(rows("bei_transdetail_file_rec").isEmpty());
    }

    @Test
    void cancellingARunningImportRollsItBack() {
        FormView list = Forms.openList("bei_betransdetail_imp");
        FormView impl = recognise(list, new String[]{"ok.json"}, statement("100.00", "950.00"));
        // Holding the pools queues the import work, so the cancel can come before it runs.
        ThreadPools.hold(true);
        impl.click("btnok");
        // The process form opened from the list is checked against the app cache with a null app
        // id.
        assertCancelRollsBack(list.lastShownForm(), null);
    }

    @Test
    void cancelReachesTheImportWhenThePageHasOnlyAServiceAppId() {
        FormView list = Forms.openList("bei_betransdetail_imp");
        FormView impl = recognise(list, new String[]{"ok.json"}, statement("100.00", "950.00"));
        DynamicObject entry = impl.getModel().getEntryEntity("entryentity").get(0);
        ThreadPools.hold(true);
        // A process form opened directly, with only the service app id bei and the recognised
        // requestid in its data parameter, must still be cancellable, with its cache entry looked
        // up under bei.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bei_transdetail_file_proc");
        param.setServiceAppId("bei");
        param.setCustomParam("data", JSON.toJSONString(Collections.singletonList(Collections.singletonMap("requestid",
                entry.getString("requestid")))));
        assertCancelRollsBack(Forms.open(param), "bei");
    }

    private void assertCancelRollsBack(FormView process, String appId) {
        // Cancelling asks for confirmation first; answering Yes closes the form before the held
        // work runs.
        process.invokeOperation("cancelimport");
        assertEquals("confirm: 您确认要终止引入任务?", process.getMessages().get(0));
        process.confirm(MessageBoxResult.Yes);
        assertTrue(process.isClosed());
        // After the held work runs, no imported detail and no log may remain. The one file record
        // stays, and no importCancel entry for the page id is left in the app cache.
        ThreadPools.runHeld();

        assertTrue(rows("bei_betransdetail_imp").isEmpty());
        assertTrue(rows("bei_transdetail_file_log").isEmpty());
        assertEquals(1, rows("bei_transdetail_file_rec").size());
        assertNull(AppCache.get(appId).get("importCancel" + process.getPageId(), String.class));
    }
}
