package kd.tmc.bei.formplugin.detail;

import static kd.tmc.bei.formplugin.Fixture.file;
import static kd.tmc.bei.formplugin.Fixture.lastMessage;
import static kd.tmc.bei.formplugin.Fixture.listParam;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;

class TransDetailImportListTest {

    /** The receipt operation of the detail list: answers with the id of the detail's receipt. */
    public static class ReceiptOp extends AbstractOperationServicePlugIn {
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            Object detailId = e.getDataEntities()[0].getPkValue();
            DynamicObject receipt = QueryServiceHelper.queryOne("bei_elecreceipt", "id",
                    new kd.bos.orm.query.QFilter("detailid", "=", String.valueOf(detailId)).toArray());
            getOperationResult().setMessage(receipt.getString("id"));
        }
    }

    private DynamicObject real;

    @BeforeEach
    void clear() {
        Store.clear();
        real = save("bd_accountbanks", "bankaccountnumber", "6222-1", "isvirtual", false);
    }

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
        detail("import", null);
        detail("receiptgen", null);
        detail("fromimg", null);
        detail("frombank", null);
        DynamicObject virtual = save("bd_accountbanks", "bankaccountnumber", "V-1", "isvirtual", true);
        save("bei_betransdetail_imp", "datasource", "import", "accountbank", virtual);

        FormView list = openList("bei");
        List<String> shown = list.getListRows().stream().map(r -> r.getString("datasource")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("fromimg", "import", "receiptgen"), shown);
        assertEquals(Collections.singletonList("13"),
                ((BillList) list.getControl("billlistap")).getControlFilters().getFilter("modifytime"));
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

        Map<String, String> files = new HashMap<>();
        files.put("data", "[]");
        recognition.returnDataToParent(files);
        recognition.close();
        FormView process = list.lastShownForm();
        assertEquals("bei_transdetail_file_proc", process.getFormShowParameter().getFormId());
        assertEquals("[]", process.getFormShowParameter().getCustomParam("data"));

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

        list.clickItem("tblrecfilelog");
        list.selectRows(fromFile.getPkValue(), typedIn.getPkValue());
        list.clickItem("tblrecfilelog");
        list.selectRows(typedIn.getPkValue());
        list.clickItem("tblrecfilelog");
        assertEquals(Arrays.asList("tip: 请勾选离线明细数据", "tip: 请选择一条离线明细数据", "tip: 非文件识别引入离线明细数据"),
                list.getMessages());
        assertTrue(list.getShownForms().isEmpty());

        list.selectRows(fromFile.getPkValue());
        list.clickItem("tblrecfilelog");
        ListShowParameter log = (ListShowParameter) list.lastShownForm().getFormShowParameter();
        assertEquals("bei_transdetail_file_log", log.getBillFormId());
        assertEquals("billno", log.getListFilterParameter().getFilter().getProperty());
        assertEquals("REC-001", log.getListFilterParameter().getFilter().getValue());
    }

    @Test
    void updateAmountPassesTheCompaniesAndShowsTheReturnedMessagesOrSuccess() {
        FormView list = openList("bei");
        ((BillList) list.getControl("billlistap")).getControlFilters().setFilter("company.id", Collections.singletonList(7L));
        list.clickItem("tblupadteamount");
        FormView balance = list.lastShownForm();
        assertEquals("bei_syncautobalance", balance.getFormShowParameter().getFormId());
        assertEquals(Collections.singletonList(7L), balance.getFormShowParameter().getCustomParam("companyIdList"));
        Map<String, String> ret = new HashMap<>();
        ret.put("message", SerializationUtils.serializeToBase64(Arrays.asList("a", "b")));
        balance.returnDataToParent(ret);
        balance.close();

        list.clickItem("tblupadteamount");
        ret.put("message", SerializationUtils.serializeToBase64(Collections.emptyList()));
        list.lastShownForm().returnDataToParent(ret);
        list.lastShownForm().close();
        assertEquals(Arrays.asList("tip: a\nb", "success: 自动生成余额操作成功。"), list.getMessages());
    }

    @Test
    void receiptOperationOpensThePreviewOfTheDetailsReceipt() {
        DynamicObject detail = detail("receiptgen", null);
        String path = file("/receipt/r.pdf", "%PDF-receipt");
        save("bei_elecreceipt", "receiptno", "R1", "detailid", String.valueOf(detail.getPkValue()), "fileservicepath", path);
        FormView list = openList("bei");
        list.selectRows(detail.getPkValue());
        list.invokeOperation("receipt");
        FormShowParameter preview = list.lastShownForm().getFormShowParameter();
        assertEquals("bos_printpreview", preview.getFormId());
        assertTrue(((String) preview.getCustomParam("src")).contains("R1.pdf"));
    }
}
