package kd.tmc.bei.opplugin.detail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Org, bank, currencies and an account of the offline-detail tests. */
public class ImportFixture {
    public DynamicObject org = save("bos_org", "number", "ORG1", "name", "Org one");
    public DynamicObject bank = save("bd_finorginfo", "name", "Bank one");
    public DynamicObject cny = save("bd_currency", "number", "CNY");
    public DynamicObject usd = save("bd_currency", "number", "USD");
    public DynamicObject account = account("6222", org, false, false);

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public DynamicObject account(String number, DynamicObject createOrg, boolean virtual, boolean bankInterface) {
        DynamicObject acct = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        acct.set("bankaccountnumber", number);
        acct.set("createorg", createOrg);
        acct.set("company", createOrg);
        acct.set("bank", bank);
        acct.set("isvirtual", virtual);
        acct.set("issetbankinterface", bankInterface);
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        SaveServiceHelper.save(new DynamicObject[]{acct});
        return acct;
    }

    /** An imported detail as the save operation gets it: account, currency, day, time, amounts and balance. */
    public DynamicObject detail(DynamicObject acct, String detailId, String time, int credit, int debit, Integer balance) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bei_betransdetail_imp");
        d.set("company", org);
        d.set("accountbank", acct);
        d.set("currency", cny);
        d.set("detailid", detailId);
        d.set("biztime", DateUtils.stringToDate(time, "yyyy-MM-dd HH:mm"));
        d.set("bizdate", DateUtils.stringToDate(time.substring(0, 10), "yyyy-MM-dd"));
        d.set("creditamount", new BigDecimal(credit));
        d.set("debitamount", new BigDecimal(debit));
        d.set("transbalance", balance == null ? null : new BigDecimal(balance));
        d.set("datasource", "import");
        return d;
    }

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
        ref.put("importprop", prop);
        ref.put(prop, value);
        return ref;
    }

    /** The stored balance of the account in CNY on a day (yyyy-MM-dd), or null. */
    public DynamicObject balance(String day) {
        QFilter filter = new QFilter("accountbank", "=", account.getPkValue())
                .and("bizdate", "=", DateUtils.stringToDate(day, "yyyy-MM-dd"));
        return BusinessDataServiceHelper.loadSingle("bei_bankbalance", "amount", filter.toArray());
    }
}
