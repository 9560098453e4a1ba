/*
 * Tests the electronic-receipt file list and four of its toolbar actions. These are importing
 * receipts from uploaded images, opening the match form, opening the quick-scan page and
 * cancelling a match. setUp saves account A-1 under Org A and opens the list. shown() reads the
 * parameters of the form the list opened most recently, so each assertion refers to the last
 * dialog.
 */
package kd.tmc.bei.formplugin.elec;

import static kd.tmc.bei.formplugin.Fixture.listParam;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ElecReceiptFileListTest {
    private DynamicObject acct;
    private FormView list;

    @BeforeEach
    void setUp() {
        Store.clear();
        // The image import resolves bankaccountnumber A-1 in the recognised data to this account.
        acct = save("bd_accountbanks", "bankaccountnumber", "A-1", "company", save("bos_org", "name", "Org A"));
        list = Forms.open(listParam("bei_elecreceipt_filelist", "bei_elecreceipt"));
    }

    private FormShowParameter shown() {
        return list.lastShownForm().getFormShowParameter();
    }

    @Test
    void imageImportRecognisesUploadedImagesIntoReceipts() {
        list.clickItem("tblimage");
        FormView upload = list.lastShownForm();
        upload.click("btn_ok");
        // Confirming with no uploaded file keeps the upload dialog open and shows an error.
        assertEquals("error: 请上传数据文件后操作", upload.getMessages().get(0));

        AttachmentPanel panel = upload.getControl("attachmentpanelap");
        // The uploaded bytes are what recognition reads: the first file holds a data array with
        // one receipt, the second holds plain text.
        String receipt = "{\"data\":[{\"receiptno\":\"IMG-1\",\"bizdate\":\"2024-05-06\",\"bankaccountnumber\":\"A-1\",\"creditamount\":\"88.5\"}]}";
        panel.upload("ok.png", receipt.getBytes(StandardCharsets.UTF_8));
        panel.upload("blur.png", "not a receipt".getBytes(StandardCharsets.UTF_8));
        upload.click("btn_ok");
        // The progress bar reads 100 once both files have been processed.
        assertEquals(100, upload.poll("progressbarap"));

        // The result form counts both files and maps each file name to its outcome: one recognised
        // receipt for ok.png and a failure text for blur.png.
        assertEquals("bei_importafter", shown().getFormId());
        assertEquals(2, (int) shown().getCustomParam("total"));
        Map<String, String> result = shown().getCustomParam("result");
        assertEquals("识别成功1张", result.get("ok.png"));
        assertTrue(result.get("blur.png").startsWith("未识别出电子回单"));
        // The saved receipt takes its number, account and amount from the JSON. Read as a
        // BigDecimal, 88.5 stays exact.
        DynamicObject saved = list.getListRows().get(0);
        assertEquals("IMG-1", saved.getString("receiptno"));
        assertEquals(acct.getPkValue(), saved.getDynamicObject("accountbank").getPkValue());
        assertEquals("88.5", saved.getBigDecimal("creditamount").toPlainString());
    }

    @Test
    void matchOpensTheMatchingFormWithTheUnmatchedSelectedReceipts() {
        DynamicObject open = save("bei_elecreceipt", "accountbank", acct, "ismatch", false);
        DynamicObject matched = save("bei_elecreceipt", "accountbank", acct, "ismatch", true);
        list.invokeOperation("refresh");
        // A selection of receipts that are all matched gets a tip instead of the match form.
        list.selectRows(matched.getPkValue());
        list.clickItem("tblmatch");
        assertEquals("tip: 所选单据全部已匹配交易明细的数据，请重新选择。", list.getMessages().get(0));

        // With a mixed selection the matched receipt is dropped. ids holds only open, and
        // accountbanks holds its account, both as JSON arrays.
        list.selectRows(open.getPkValue(), matched.getPkValue());
        list.clickItem("tblmatch");
        assertEquals("bei_receiptmatch", shown().getFormId());
        assertEquals(JSON.toJSONString(new Object[]{open.getPkValue()}), shown().getCustomParam("ids"));
        assertEquals(JSON.toJSONString(new Object[]{acct.getPkValue()}), shown().getCustomParam("accountbanks"));
    }

    @Test
    void quickScanOpensTheScanPageOfTheImageSystem() {
        list.clickItem("tblscan");
        // Without an enabled image configuration, scanning only shows a tip.
        assertEquals("tip: 影像系统配置基础资料不可用,请先维护该数据", list.getMessages().get(0));

        // User 1's phone goes into the scan URL. The URL is expected to join imageurl with /scan,
        // clientid, phone and a token.
        save("bos_user", "id", 1L, "phone", "138");
        save("bas_imageconfig", "imageurl", "https://image.example", "clientid", "c1", "clientsecret", "s1", "enable", "A");
        list.clickItem("tblscan");
        assertEquals("bei_fastscan", shown().getFormId());
        assertTrue(shown().<String>getCustomParam("url").startsWith("https://image.example/scan?clientid=c1&phone=138&token="));
    }

    @Test
    void cancelMatchUnmatchesTheReceiptAndItsDetailsWithANote() {
        // The detail is linked through matchdetailentry, and cancelmatch must clear both the
        // receipt and the detail.
        DynamicObject detail = save("bei_transdetail", "datasource", "bei", "ismatchereceipt", true);
        DynamicObject r = save("bei_elecreceipt", "accountbank", acct, "ismatch", true);
        r.getDynamicObjectCollection("matchdetailentry").addNew().set("e_transdetailid", detail.getPkValue());
        save(r);
        list.invokeOperation("refresh");
        list.selectRows(r.getPkValue());
        list.invokeOperation("cancelmatch");
        assertEquals("success: 电子回单已与交易明细取消匹配成功", list.getMessages().get(0));
        // Reloading from storage checks the saved state. The receipt must be unmatched with an
        // empty match entry, and the detail's ismatchereceipt must be false.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(r.getPkValue(), "bei_elecreceipt");
        assertFalse(stored.getBoolean("ismatch"));
        assertTrue(stored.getDynamicObjectCollection("matchdetailentry").isEmpty());
        assertFalse(BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "bei_transdetail").getBoolean("ismatchereceipt"));
    }
}
