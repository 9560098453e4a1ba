/*
 * Queries balances for the param's accounts and date range, and writes one bei_bankbalance row per
 * account, currency and date. queryBatchBalance hands this service to EBServiceExecutor, which
 * takes the request from getRequestBuilder and passes the answer to handleResultBody. Each balance
 * line either updates a stored row or creates a new one, and all rows are saved in one call after
 * every account has been walked. The base class collects the per-account results.
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.request.QueryBalanceRequestBuilder;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.EBServiceExecutor;

/**
 * 联机查询银行余额：按账号、币别与日期区间向银企请求，每个账户、币别、日期一条 bei_bankbalance
 * （已有的更新）。每个账户一个结果，失败时带错误信息。
 */
public class EBBalanceQueryService extends AbstractAccountQueryService<BalanceResult> {

    private final BalanceQueryParam param;

    public EBBalanceQueryService(BalanceQueryParam param) {
        // Each result is created from an account id through the BalanceResult constructor.
        super(param.getIdList(), BalanceResult::new);
        this.param = param;
    }

    /**
     * Returns one result per answered account, or one per loaded account after a rollback.
     */
    public List<BalanceResult> queryBatchBalance() {
        return EBServiceExecutor.execute(this);
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new QueryBalanceRequestBuilder(param, accounts.keySet());
    }

    @Override
    public void handleResultBody(String resultBody) {
        List<DynamicObject> balances = new ArrayList<>();
        // Caches currencies by number for this response, so each number is loaded at most once.
        Map<String, DynamicObject> currencies = new HashMap<>();
        forEachAccount(resultBody, (accountBank, accountAnswer) -> {
            for (Object o : accountAnswer.getJSONArray("balances")) {
                JSONObject balance = (JSONObject) o;
                // A currency set in the param overrides the currency reported on each balance
                // line. Otherwise the currency is looked up by its number through the shared
                // lookup.
                DynamicObject currency = param.getCurrency() != null ? param.getCurrency() : currencies.computeIfAbsent(balance.getString("currency"), EBDetailQueryService::currency);
                Date bizDate = DateUtils.stringToDate(balance.getString("date"), "yyyy-MM-dd");
                // Runs one load per balance line to find a stored row with the same account,
                // currency and business date.
                DynamicObject[] stored = BusinessDataServiceHelper.load(getEntityName(), "id,amount,valibalance", new QFilter[]{
                        new QFilter("accountbank", "=", accountBank.getPkValue()), new QFilter("currency", "=", currency.getPkValue()),
                        new QFilter("bizdate", "=", bizDate)});
                // A stored row keeps its company, bank and data source, and only its amounts and
                // modify time change. Querying the same day twice therefore updates one row rather
                // than adding a second.
                DynamicObject bankBalance = stored.length > 0 ? stored[0] : BusinessDataServiceHelper.newDynamicObject(getEntityName());
                if (stored.length == 0) {
                    bankBalance.set("company", accountBank.get("company"));
                    bankBalance.set("accountbank", accountBank);
                    bankBalance.set("bank", accountBank.get("bank"));
                    bankBalance.set("currency", currency);
                    bankBalance.set("bizdate", bizDate);
                    bankBalance.set("datasource", "bei");
                }
                bankBalance.set("amount", balance.getBigDecimal("amount"));
                bankBalance.set("valibalance", balance.getBigDecimal("validAmount"));
                bankBalance.set("modifytime", DateUtils.getCurrentTime());
                balances.add(bankBalance);
            }
        });
        // A single save covers new and updated rows from all accounts together.
        SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
    }

    @Override
    public String getEntityName() {
        return "bei_bankbalance";
    }
}
