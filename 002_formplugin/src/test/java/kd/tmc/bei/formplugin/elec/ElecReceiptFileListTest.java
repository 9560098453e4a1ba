package kd.tmc.bei.formplugin.elec;

import static kd.tmc.bei.formplugin.elec.ElecData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ElecReceiptFileListTest {
    private DynamicObject acct;
    private FormView list;

    @BeforeEach
    void setUp() {
        Store.clear();
        acct = save("bd_accountbanks", "bankaccountnumber", "A-1", "company", save("bos_org", "name", "Org A"), "isvirtual", false);
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bei_elecreceipt_filelist");
        param.setBillFormId("bei_elecreceipt");
        list = Forms.open(param);
    }

    @Test
    void imageImportRecognisesUploadedImagesIntoReceipts() {
        list.clickItem("tblimage");
        FormView upload = list.lastShownForm();
        assertEquals("bei_importimage", upload.getFormShowParameter().getFormId());
        upload.click("btn_ok");
        assertEquals("error: 请上传数据文件后操作", upload.getMessages().get(0));

        AttachmentPanel panel = upload.getControl("attachmentpanelap");
        String receipt = "{\"data\":[{\"receiptno\":\"IMG-1\",\"bizdate\":\"2024-05-06\",\"bankaccountnumber\":\"A-1\",\"creditamount\":\"88.50\"}]}";
        panel.upload("ok.png", receipt.getBytes(StandardCharsets.UTF_8));
        panel.upload("blur.png", "not a receipt".getBytes(StandardCharsets.UTF_8));
        upload.click("btn_ok");
        assertEquals(100, upload.poll("progressbarap"));
        assertTrue(upload.isClosed());

        FormView after = list.lastShownForm();
        assertEquals("bei_importafter", after.getFormShowParameter().getFormId());
        assertEquals(2, (int) after.getFormShowParameter().getCustomParam("total"));
        Map<String, String> result = after.getFormShowParameter().getCustomParam("result");
        assertEquals("识别成功1张", result.get("ok.png"));
        assertTrue(result.get("blur.png").startsWith("未识别出电子回单"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bei_elecreceipt", "id", new QFilter[]{new QFilter("receiptno", "=", "IMG-1")});
        assertEquals(acct.getPkValue(), saved.getDynamicObject("accountbank").getPkValue());
        assertEquals(0, new BigDecimal("88.50").compareTo(saved.getBigDecimal("creditamount")));
        assertEquals(1, list.getListRows().size());
    }

    @Test
    void matchOpensTheMatchingFormWithTheUnmatchedSelectedReceipts() {
        DynamicObject open = save("bei_elecreceipt", "accountbank", acct, "ismatch", false);
        DynamicObject matched = save("bei_elecreceipt", "accountbank", acct, "ismatch", true);
        list.invokeOperation("refresh");
        list.selectRows(matched.getPkValue());
        list.clickItem("tblmatch");
        assertEquals("tip: 所选单据全部已匹配交易明细的数据，请重新选择。", list.getMessages().get(0));

        list.selectRows(open.getPkValue(), matched.getPkValue());
        list.clickItem("tblmatch");
        FormView match = list.lastShownForm();
        assertEquals("bei_receiptmatch", match.getFormShowParameter().getFormId());
        assertEquals(JSON.toJSONString(new Object[]{open.getPkValue()}), match.getFormShowParameter().getCustomParam("ids"));
        assertEquals(JSON.toJSONString(new Object[]{acct.getPkValue()}), match.getFormShowParameter().getCustomParam("accountbanks"));
    }

    @Test
    void quickScanOpensTheScanPageOfTheImageSystem() {
        list.clickItem("tblscan");
        assertEquals("tip: 影像系统配置基础资料不可用,请先维护该数据", list.getMessages().get(0));

        save("bos_user", "id", 1L, "phone", "13800000000");
        save("bas_imageconfig", "imageurl", "https://image.example", "clientid", "c1", "clientsecret", "s1", "enable", "A");
        list.clickItem("tblscan");
        String url = list.lastShownForm().getFormShowParameter().getCustomParam("url");
        assertEquals("bei_fastscan", list.lastShownForm().getFormShowParameter().getFormId());
        assertTrue(url.startsWith("https://image.example/scan?clientid=c1&phone=13800000000&token="), url);
    }

    @Test
    void cancelMatchUnmatchesTheReceiptAndItsDetailsWithANote() {
        DynamicObject detail = save("bei_transdetail", "accountbank", acct, "datasource", "bei", "ismatchereceipt", true);
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");
        r.set("accountbank", acct);
        r.set("ismatch", true);
        r.getDynamicObjectCollection("matchdetailentry").addNew().set("e_transdetailid", detail.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{r});
        list.invokeOperation("refresh");
        list.selectRows(r.getPkValue());
        list.invokeOperation("cancelmatch");
        assertEquals("success: 电子回单已与交易明细取消匹配成功", list.getMessages().get(0));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(r.getPkValue(), "bei_elecreceipt");
        assertFalse(stored.getBoolean("ismatch"));
        assertTrue(stored.getDynamicObjectCollection("matchdetailentry").isEmpty());
        assertFalse(BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "bei_transdetail").getBoolean("ismatchereceipt"));
    }
}
