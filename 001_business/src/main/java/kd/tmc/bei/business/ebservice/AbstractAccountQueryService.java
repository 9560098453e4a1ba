/*
 * Loads the requested bd_accountbanks records into a map keyed by bank account number. Subclasses
 * send that map's keys as the request's account list, and the answers are matched back through the
 * same map. forEachAccount walks the response's "accounts" array and creates one result per
 * answer. An answer with a bank error message gets that message; any other answer goes to the
 * subclass handler. When the service fails, rollback discards what was gathered and gives every
 * loaded account a result carrying the error message.
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 按账户向银企查询：账户按银行账号装入，每个账户一个结果，失败时带错误信息。
 */
abstract class AbstractAccountQueryService<R extends BalanceResult> implements IEBService<List<R>> {

    /** 银行账号 - 账户 */
    protected final Map<String, DynamicObject> accounts = new LinkedHashMap<>();

    /**
     * Filled either by forEachAccount or by rollback; getEBResult hands out this same list.
     */
    private final List<R> results = new ArrayList<>();

    /**
     * Builds a result from an account id; each subclass supplies its result constructor here.
     */
    private final Function<Long, R> newResult;

    protected AbstractAccountQueryService(List<Long> idList, Function<Long, R> newResult) {
        this.newResult = newResult;
        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,bankaccountnumber,company,bank",
                new QFilter[]{new QFilter("id", "in", idList)});
        // When two records share an account number, the later one replaces the earlier but keeps
        // its original place in the LinkedHashMap. Ids that match no record simply add no entry.
        for (DynamicObject accountBank : accountBanks) {
            accounts.put(accountBank.getString("bankaccountnumber"), accountBank);
        }
    }

    /** 应答中的每个账户记一个结果；银行报错的带错误信息，其余交给 handler */
    protected void forEachAccount(String resultBody, BiConsumer<DynamicObject, JSONObject> handler) {
        for (Object answer : JSON.parseObject(resultBody).getJSONArray("accounts")) {
            JSONObject accountAnswer = (JSONObject) answer;
            // Answers are matched by accNo, so the bank must echo each number exactly as it was
            // sent.
            DynamicObject accountBank = accounts.get(accountAnswer.getString("accNo"));
            R result = newResult.apply(accountBank.getLong("id"));
            results.add(result);
            // When errMsg is present the handler is skipped, so nothing is stored for that account
            // and its result keeps only the error.
            if (accountAnswer.getString("errMsg") != null) {
                result.setErrMsg(accountAnswer.getString("errMsg"));
            } else {
                handler.accept(accountBank, accountAnswer);
            }
        }
    }

    static BankLogInfo bankLogInfo(String entityName, DynamicObject accountBank) {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName(entityName);
        bankLogInfo.setOrgid(accountBank.getLong("company.id"));
        return bankLogInfo;
    }

    @Override
    public boolean validate() {
        return !accounts.isEmpty();
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // Takes the first loaded account, so it relies on the map being non-empty, which validate
        // checks.
        return bankLogInfo(getEntityName(), accounts.values().iterator().next());
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        rollback(errMsg, e);
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Clearing first avoids double entries. For example, if two of three accounts were already
        // handled, the list would otherwise end with five results instead of three.
        results.clear();
        for (DynamicObject accountBank : accounts.values()) {
            R result = newResult.apply(accountBank.getLong("id"));
            result.setErrMsg(errMsg);
            results.add(result);
        }
    }

    @Override
    public List<R> getEBResult() {
        return results;
    }
}
