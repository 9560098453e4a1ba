package kd.tmc.bei.formplugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.BankGateway;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Test data of the form plug-in tests: saved objects, granted orgs, stored files, list parameters and what views show. */
public final class Fixture {

    private Fixture() {
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        return save(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    public static DynamicObject save(DynamicObject obj, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** An org granted to the current user (1). */
    public static DynamicObject grantedOrg(String name) {
        DynamicObject org = save("bos_org", "name", name);
        save("perm_userorg", "user", 1L, "org", org.getPkValue());
        return org;
    }

    /** A real bank account of the company at the bank. */
    public static DynamicObject account(String number, DynamicObject company, DynamicObject bank, boolean bankInterface) {
        return save("bd_accountbanks", "bankaccountnumber", number, "company", company, "bank", bank,
                "issetbankinterface", bankInterface, "isvirtual", false);
    }

    /** Stores the text as a file at the path and returns the path. */
    public static String file(String path, String content) {
        return FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(path, path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
    }

    public static ListShowParameter listParam(String formId, String billFormId) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId(formId);
        param.setBillFormId(billFormId);
        return param;
    }

    public static List<Object> rowIds(FormView list) {
        return list.getListRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    public static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /** The user confirms the e-receipt sync dialog; the bank holds only receipt BANK-1 of the day for the account. */
    public static void confirmSync(FormView dialog, DynamicObject acct, Date day) {
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", save("bd_currency", "number", "CNY"));
        save(acct);
        BankGateway.clear();
        BankGateway.addReceipt(acct.getString("bankaccountnumber"), new JSONObject().fluentPut("receiptNo", "BANK-1")
                .fluentPut("transDate", DateUtils.formatString(day, "yyyy-MM-dd")).fluentPut("currency", "CNY").fluentPut("debitAmount", 1));
        dialog.click("btnok");
    }
}
