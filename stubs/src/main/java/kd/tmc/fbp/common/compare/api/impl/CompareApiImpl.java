// Replacement of the shared treasury library's compare API: one source with one target of the same org,
// bank account, currency, debit and credit amounts and business day.
package kd.tmc.fbp.common.compare.api.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.compare.api.CompareApi;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.util.DateUtils;

public class CompareApiImpl implements CompareApi {

    @Override
    public List<CompareResult> compare(List<Object> srcIds, List<Object> tarIds, String srcEntity, String tarEntity, String orgField) {
        List<DynamicObject> targets = new LinkedList<>(Arrays.asList(BusinessDataServiceHelper.load(tarEntity, "id",
                new QFilter[]{new QFilter("id", "in", tarIds)})));
        List<CompareResult> results = new ArrayList<>();
        for (DynamicObject src : BusinessDataServiceHelper.load(srcEntity, "id", new QFilter[]{new QFilter("id", "in", srcIds)})) {
            String key = key(src, orgField);
            for (DynamicObject tar : targets) {
                if (key.equals(key(tar, orgField))) {
                    CompareResult result = new CompareResult();
                    result.getSrcIdSet().add(src.getPkValue());
                    result.getTarIdSet().add(tar.getPkValue());
                    results.add(result);
                    targets.remove(tar);
                    break;
                }
            }
        }
        return results;
    }

    private static String key(DynamicObject bill, String orgField) {
        Date bizdate = bill.getDate("bizdate");
        return bill.getLong(orgField + ".id") + "|" + bill.getLong("accountbank.id") + "|" + bill.getLong("currency.id")
                + "|" + bill.getBigDecimal("debitamount").stripTrailingZeros().toPlainString()
                + "|" + bill.getBigDecimal("creditamount").stripTrailingZeros().toPlainString()
                + "|" + (bizdate == null ? "" : DateUtils.formatString(bizdate, "yyyy-MM-dd"));
    }
}
