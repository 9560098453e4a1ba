// Stand-in for the treasury analysis app's transaction summary service: per org and day, the count and totals of the stored details (tda_transdetailsum).
package kd.tmc.tda.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class TransDetailSummaryService {

    /** Each param is {orgId, bizdate "yyyy-MM-dd"}. */
    public void batchSummary(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            Date day = DateUtils.stringToDate((String) param.get("bizdate"), "yyyy-MM-dd");
            QFilter filter = new QFilter("company", "=", param.get("orgId")).and("bizdate", "=", day);
            DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail", "creditamount,debitamount", filter.toArray());
            DeleteServiceHelper.delete("tda_transdetailsum", new QFilter("org", "=", param.get("orgId")).and("bizdate", "=", day).toArray());
            if (details.length == 0) {
                continue;
            }
            BigDecimal credit = BigDecimal.ZERO;
            BigDecimal debit = BigDecimal.ZERO;
            for (DynamicObject detail : details) {
                credit = credit.add(detail.getBigDecimal("creditamount"));
                debit = debit.add(detail.getBigDecimal("debitamount"));
            }
            DynamicObject sum = BusinessDataServiceHelper.newDynamicObject("tda_transdetailsum");
            sum.set("org", param.get("orgId"));
            sum.set("bizdate", day);
            sum.set("count", details.length);
            sum.set("credittotal", credit);
            sum.set("debittotal", debit);
            SaveServiceHelper.save(new DynamicObject[]{sum});
        }
    }
}
