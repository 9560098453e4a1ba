/*
 * Repairs missing-balance records. For each record it loads that account's transaction details for
 * the same currency and business day, and asks SyncAutoBalanceHelper to build balances from them.
 * The record is marked repaired only when no message came back. Every record, repaired or not,
 * gets one bei_missinglog entry holding the outcome and the joined messages. Records and logs are
 * saved in two batches after the loop, records first.
 */
package kd.tmc.bei.business.opservice.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 余额补生成：由所选余额缺失记录当日的交易明细重新生成账户余额，并写补生成日志
 */
public class BalanceMissgingRepairService extends AbstractTmcBizOppService {

    /**
     * Adds the fields that process reads and writes; isrepaired is among them because process sets
     * it and then saves the records.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accountbank");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("isrepaired");
        return selector;
    }

    @Override
    public void process(DynamicObject[] missings) throws KDException {
        List<DynamicObject> logs = new ArrayList<>(missings.length);
        for (DynamicObject missing : missings) {
            QFilter filter = new QFilter("accountbank", "=", missing.getLong("accountbank.id"));
            filter.and("currency", "=", missing.getLong("currency.id"));
            filter.and("bizdate", "=", missing.getDate("bizdate"));
            DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail",
                    "id,company,accountbank,currency,bizdate,biztime,sortno,transbalance", filter.toArray());
            // Any message, from the empty-day check or from the helper, counts as failure. An
            // empty list means success, and that one test drives isrepaired, the log's result and
            // the log text.
            List<String> messages = new ArrayList<>(1);
            if (details.length == 0) {
                messages.add(ResManager.loadKDString("当日没有交易明细，未生成账户余额。", "BalanceMissgingRepairService_0", "tmc-bei-business", new Object[0]));
            } else {
                SyncAutoBalanceHelper.autoCreateBalance(details, messages);
            }
            missing.set("isrepaired", messages.isEmpty());

            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bei_missinglog");
            log.set("missingid", missing.getPkValue());
            log.set("accountbank", missing.get("accountbank"));
            log.set("currency", missing.get("currency"));
            log.set("bizdate", missing.getDate("bizdate"));
            log.set("result", messages.isEmpty());
            log.set("message", messages.isEmpty() ? ResManager.loadKDString("余额补生成成功。", "BalanceMissgingRepairService_1", "tmc-bei-business", new Object[0])
                    : String.join("\n", messages));
            log.set("operator", RequestContext.get().getCurrUserId());
            log.set("operatetime", DateUtils.getCurrentTime());
            logs.add(log);
        }
        // Nothing is saved until every record has been handled, so an exception inside the loop
        // leaves both records and logs unsaved.
        SaveServiceHelper.save(missings);
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
