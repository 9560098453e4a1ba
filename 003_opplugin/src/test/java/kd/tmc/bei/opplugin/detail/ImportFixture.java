/*
 * Shared fixture for the operation tests. Constructing an instance saves an organisation, a bank,
 * CNY and USD currencies and account 6222 of that organisation. Static helpers save objects or
 * build JSON from alternating key and value arguments, collect primary keys and pull validation
 * messages from results; instance helpers build accounts, unsaved import details and the balance
 * lookup for the fixture account.
 */
package kd.tmc.bei.opplugin.detail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Org, bank, currencies and an account of the offline-detail tests; saving, ids and messages for all operation tests. */
public class ImportFixture {
    /**
     * Field initialisers run in declaration order, so bank and cny exist before account() reads
     * them; moving account above them would pass nulls.
     */
    public DynamicObject org = save("bos_org", "number", "ORG1", "name", "Org one");
    public DynamicObject bank = save("bd_finorginfo", "name", "Bank one");
    public DynamicObject cny = save("bd_currency", "number", "CNY");
    public DynamicObject usd = save("bd_currency", "number", "USD");
    public DynamicObject account = account("6222", org, false, false);

    public static DynamicObject save(String entity, Object... keyValues) {
        return save(BusinessDataServiceHelper.newDynamicObject(entity), keyValues);
    }

    public static DynamicObject save(DynamicObject obj, Object... keyValues) {
        // keyValues alternates a String key with its value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        // Each call saves the object on its own and returns that same object, so callers read its
        // primary key from it.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Same key and value layout as save; a repeated key replaces the earlier value.
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    public static Object[] ids(DynamicObject... rows) {
        // Primary keys in argument order, the form operations take for selected rows.
        return Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
    }

    /** The validation messages of the operation. */
    public static List<String> messages(OperationResult result) {
        return messages(result, null);
    }

    /** The validation messages of the operation about the row (of every row for null). */
    public static List<String> messages(OperationResult result, DynamicObject row) {
        return result.getValidateResult().getAllErrorInfo().stream()
                .filter(e -> row == null || row.getPkValue().equals(e.getPkValue()))
                .map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Creates an account with the fixture's CNY currency and bank, using createOrg as both
     * creating organisation and company.
     */
    public DynamicObject account(String number, DynamicObject createOrg, boolean virtual, boolean bankInterface) {
        DynamicObject acct = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        return save(acct, "bankaccountnumber", number, "createorg", createOrg, "company", createOrg, "bank", bank,
                "isvirtual", virtual, "issetbankinterface", bankInterface);
    }

    /** An imported detail as the save operation gets it: account, currency, day, time, amounts and balance. */
    public DynamicObject detail(DynamicObject acct, String detailId, String time, int credit, int debit, Integer balance) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bei_betransdetail_imp");
        d.set("company", org);
        d.set("accountbank", acct);
        d.set("currency", cny);
        d.set("detailid", detailId);
        d.set("biztime", DateUtils.stringToDate(time, "yyyy-MM-dd HH:mm"));
        // bizdate is the first ten characters of time, its date part, so time must follow
        // yyyy-MM-dd HH:mm.
        d.set("bizdate", DateUtils.stringToDate(time.substring(0, 10), "yyyy-MM-dd"));
        d.set("creditamount", new BigDecimal(credit));
        d.set("debitamount", new BigDecimal(debit));
        // A null balance stays null rather than becoming zero.
        d.set("transbalance", balance == null ? null : new BigDecimal(balance));
        d.set("datasource", "import");
        return d;
    }

    /**
     * Builds one import row as JSON, with the credit given, debit always zero and references that
     * find the account by number and the currency by CNY.
     */
    public static JSONObject row(String acct, String detailId, String uniqueSeq, String date, String time, int credit, int balance) {
        JSONObject row = new JSONObject();
        row.put("accountbank", ref("bankaccountnumber", acct));
        row.put("currency", ref("number", "CNY"));
        row.put("detailid", detailId);
        row.put("uniqueseq", uniqueSeq);
        row.put("bizdate", date);
        row.put("biztime", time);
        row.put("creditamount", new BigDecimal(credit));
        row.put("debitamount", BigDecimal.ZERO);
        row.put("transbalance", new BigDecimal(balance));
        return row;
    }

    static Map<String, Object> ref(String prop, Object value) {
        Map<String, Object> ref = new HashMap<>();
        // The property to match on is named under importprop and its value is stored under that
        // same name, for example importprop bankaccountnumber with bankaccountnumber 6222.
        ref.put("importprop", prop);
        ref.put(prop, value);
        return ref;
    }

    /** The stored balance of the account in CNY on a day (yyyy-MM-dd), or null. */
    public DynamicObject balance(String day) {
        // Matches the fixture account on the exact day and loads only the amount field.
        QFilter filter = new QFilter("accountbank", "=", account.getPkValue())
                .and("bizdate", "=", DateUtils.stringToDate(day, "yyyy-MM-dd"));
        return BusinessDataServiceHelper.loadSingle("bei_bankbalance", "amount", filter.toArray());
    }
}
