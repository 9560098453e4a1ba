/*
 * Regenerates account balances from offline transaction details for each selected request. It
 * filters by offline data sources, the chosen companies, the startdate to enddate range and, if
 * any were picked, the chosen bank accounts. The matching bei_betransdetail_imp rows go to
 * SyncAutoBalanceHelper. Messages from all requests gather in one list, which is serialized to
 * Base64 and set as the operation result's message after the loop.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 账户余额补生成：按所选公司、银行账户（可不选）和日期范围，由离线明细重新生成账户余额。
 * 提示信息以 Base64 序列化的 List<String> 放在操作结果的 message 中，供表单返回给离线明细列表。
 */
public class SyncAutoBalanceService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("company");
        selector.add("accountbank");
        selector.add("startdate");
        selector.add("enddate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<String> messages = new ArrayList<>(16);
        for (DynamicObject data : dataEntities) {
            QFilter filter = new QFilter("datasource", "in", SyncAutoBalanceHelper.OFFLINE_SOURCES);
            filter.and("company", "in", getIds(data, "company"));
            // Both bounds are inclusive.
            filter.and("bizdate", ">=", data.getDate("startdate"));
            filter.and("bizdate", "<=", data.getDate("enddate"));
            List<Long> accountIds = getIds(data, "accountbank");
            // An empty account selection adds no account condition, so every account of the chosen
            // companies is covered.
            if (!accountIds.isEmpty()) {
                filter.and("accountbank", "in", accountIds);
            }
            DynamicObject[] details = BusinessDataServiceHelper.load("bei_betransdetail_imp",
                    "id,company,accountbank,currency,bizdate,biztime,sortno,transbalance", filter.toArray());
            if (details.length == 0) {
                messages.add(ResManager.loadKDString("所选范围内没有离线交易明细，未生成账户余额。", "SyncAutoBalanceService_0", "tmc-bei-business", new Object[0]));
            } else {
                SyncAutoBalanceHelper.autoCreateBalance(details, messages);
            }
        }
        // The message is set once with the whole list, so the messages of every request reach the
        // caller together; an empty list is still serialized.
        operationResult.setMessage(SerializationUtils.serializeToBase64(messages));
    }

    /**
     * Reads ids from a multi-select base-data field, where each row of the collection holds the
     * chosen record under fbasedataid.
     */
    private List<Long> getIds(DynamicObject data, String prop) {
        return data.getDynamicObjectCollection(prop).stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
    }
}
