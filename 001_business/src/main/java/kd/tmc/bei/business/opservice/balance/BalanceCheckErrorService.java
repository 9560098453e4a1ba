/*
 * Checks every day that has transaction details, up to today, with BalanceCheckErrorHelper across
 * all accounts. Each failed account, currency and day is written into a bei_missingrecord row, and
 * an existing row for the same keys is updated rather than duplicated. All rows are saved in one
 * call after every day has been checked.
 */
package kd.tmc.bei.business.opservice.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 余额完整性检查：逐日核对有交易明细的账户，余额缺失或与明细不一致的账户、币别、日期记入余额缺失记录
 */
public class BalanceCheckErrorService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The TreeSet drops repeated days and walks them in ascending order.
        Set<Date> days = new TreeSet<>();
        // "Before the next day" takes in every detail dated today.
        QFilter untilToday = new QFilter("bizdate", "<", DateUtils.getNextDay(DateUtils.getCurrentDate(), 1));
        for (DynamicObject detail : QueryServiceHelper.query("bei_transdetail", "bizdate", untilToday.toArray())) {
            days.add(DateUtils.getDataFormat(detail.getDate("bizdate"), true));
        }
        List<DynamicObject> missings = new ArrayList<>(16);
        for (Date day : days) {
            // "id is not null" takes every account, and the second filter takes only that day's
            // details and balances.
            for (Map<String, Object> record : BalanceCheckErrorHelper.getAllBalanceRecord(day,
                    new QFilter("id", "is not null", null), new QFilter("bizdate", "=", day))) {
                // Only failed checks, whether from a missing or an unequal balance, are recorded.
                if (Boolean.TRUE.equals(record.get("checkresult"))) {
                    continue;
                }
                DynamicObject accountBank = (DynamicObject) record.get("accountbank");
                DynamicObject currency = (DynamicObject) record.get("currency");
                QFilter filter = new QFilter("accountbank", "=", accountBank.getPkValue());
                filter.and("currency", "=", currency.getPkValue());
                filter.and("bizdate", "=", day);
                // Loading by account, currency and day lets a rerun refresh the same row.
                DynamicObject missing = BusinessDataServiceHelper.loadSingle("bei_missingrecord", "id", filter.toArray());
                if (missing == null) {
                    missing = BusinessDataServiceHelper.newDynamicObject("bei_missingrecord");
                }
                for (String key : new String[]{"company", "bank", "accountbank", "currency", "bizdate", "count", "lstbalance",
                        "amount", "debittotal", "credittotal", "balance", "checkresultdesc"}) {
                    missing.set(key, record.get(key));
                }
                // A new failure marks the row unrepaired again, even if it was repaired before.
                missing.set("isrepaired", false);
                missing.set("checktime", DateUtils.getCurrentTime());
                missings.add(missing);
            }
        }
        // Nothing is stored until all days are checked.
        SaveServiceHelper.save(missings.toArray(new DynamicObject[0]));
    }
}
