/*
 * Checks a day's balances against transaction details for each account and currency. Accounts are
 * loaded by acctFilter. That day's details and balance rows, limited to those accounts, are
 * grouped under "accountId_currencyId" keys. For each account, the keys carrying its id each
 * become one record. A record derives the balance as the previous balance plus credits minus
 * debits, and compares it with the day's stored balance.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 余额与交易明细核对：按账户、币别逐日统计
 */
public class BalanceCheckErrorHelper {

    /**
     * 当日每个有交易明细或账户余额的账户、币别一行：明细笔数、收付合计、上日余额、当日余额，
     * 以及按 上日余额 + 收入 - 支出 推算的余额与当日余额的核对结果。
     * acctFilter 过滤银行账户，detailFilter 过滤交易明细与账户余额（含当日）。
     */
    public static List<Map<String, Object>> getAllBalanceRecord(Date day, QFilter acctFilter, QFilter detailFilter) {
        // Stays empty when no account passes acctFilter.
        List<Map<String, Object>> records = new ArrayList<>(16);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id,company,bank",
                new QFilter[]{acctFilter});
        if (accounts.length == 0) {
            return records;
        }
        // Limits both queries to the accounts just loaded.
        QFilter acctIn = new QFilter("accountbank.id", "in", Arrays.stream(accounts).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        Map<String, List<DynamicObject>> details = byAccountCurrency(BusinessDataServiceHelper.load("bei_transdetail",
                "id,accountbank,currency,debitamount,creditamount,modifytime", new QFilter[]{detailFilter, acctIn}));
        Map<String, List<DynamicObject>> balances = byAccountCurrency(BusinessDataServiceHelper.load("bei_bankbalance",
                "id,accountbank,currency,amount,datasource,modifytime", new QFilter[]{detailFilter, acctIn}));
        // Detail keys come first, then keys that only have a balance, with each key kept once.
        Set<String> keys = new LinkedHashSet<>(details.keySet());
        keys.addAll(balances.keySet());
        for (DynamicObject account : accounts) {
            for (String key : keys) {
                // The "_" in the prefix stops account 12 from taking the keys of account 123, for
                // example "123_1".
                if (!key.startsWith(account.getLong("id") + "_")) {
                    continue;
                }
                List<DynamicObject> dayDetails = details.getOrDefault(key, new ArrayList<>());
                // Only the first balance row loaded for the key counts as that day's balance.
                DynamicObject dayBalance = balances.containsKey(key) ? balances.get(key).get(0) : null;
                // A key exists only if one of the two lists has rows, so when there is no balance
                // the details list has at least one row.
                DynamicObject currency = (dayBalance != null ? dayBalance : dayDetails.get(0)).getDynamicObject("currency");
                // Runs one extra query for each account and currency.
                DynamicObject lstBalance = getLastBalance(account.getLong("id"), currency.getLong("id"), day);
                records.add(getRecord(day, account, currency, dayDetails, dayBalance, lstBalance));
            }
        }
        return records;
    }

    private static Map<String, Object> getRecord(Date day, DynamicObject account, DynamicObject currency,
            List<DynamicObject> dayDetails, DynamicObject dayBalance, DynamicObject lstBalance) {
        BigDecimal debitTotal = BigDecimal.ZERO;
        BigDecimal creditTotal = BigDecimal.ZERO;
        Date detailTime = null;
        for (DynamicObject detail : dayDetails) {
            debitTotal = debitTotal.add(detail.getBigDecimal("debitamount"));
            creditTotal = creditTotal.add(detail.getBigDecimal("creditamount"));
            Date modifyTime = detail.getDate("modifytime");
            // Keeps the latest modifytime. A null time never replaces a non-null one, but a null
            // first time is replaced by the next one.
            detailTime = detailTime == null || (modifyTime != null && modifyTime.after(detailTime)) ? modifyTime : detailTime;
        }
        BigDecimal lstAmount = lstBalance == null ? BigDecimal.ZERO : lstBalance.getBigDecimal("amount");
        // For example, a previous balance of 1000 with credits of 300 and debits of 200 gives
        // 1100.
        BigDecimal balance = lstAmount.add(creditTotal).subtract(debitTotal);

        Map<String, Object> record = new HashMap<>(32);
        record.put("company", account.getDynamicObject("company"));
        record.put("bank", account.getDynamicObject("bank"));
        record.put("accountbank", account);
        record.put("currency", currency);
        record.put("bizdate", day);
        record.put("count", dayDetails.size());
        record.put("lstbalance", lstAmount);
        record.put("debittotal", debitTotal);
        record.put("credittotal", creditTotal);
        record.put("balance", balance);
        record.put("detailtime", detailTime);
        // Without an earlier balance, lstbalance is 0 and both time and source fields are left
        // out.
        if (lstBalance != null) {
            record.put("lstbalancetime", lstBalance.getDate("modifytime"));
            record.put("lstdatasource", lstBalance.getString("datasource"));
        }
        String desc;
        // With no day balance the check fails and the "amount" key is not set.
        if (dayBalance == null) {
            record.put("checkresult", false);
            desc = ResManager.loadKDString("当日余额缺失", "BalanceCheckErrorHelper_0", "tmc-bei-business", new Object[0]);
        } else {
            BigDecimal amount = dayBalance.getBigDecimal("amount");
            record.put("amount", amount);
            record.put("datasource", dayBalance.getString("datasource"));
            record.put("balancetime", dayBalance.getDate("modifytime"));
            // compareTo ignores scale, so 100.0 and 100.00 match.
            record.put("checkresult", amount.compareTo(balance) == 0);
            desc = amount.compareTo(balance) == 0
                    ? ResManager.loadKDString("余额与交易明细一致", "BalanceCheckErrorHelper_1", "tmc-bei-business", new Object[0])
                    : ResManager.loadKDString("余额与交易明细不一致", "BalanceCheckErrorHelper_2", "tmc-bei-business", new Object[0]);
        }
        record.put("checkresultdesc", desc);
        return record;
    }

    /**
     * 该账户、币别在当日之前最近一天的账户余额
     */
    private static DynamicObject getLastBalance(long acctId, long currencyId, Date day) {
        QFilter filter = new QFilter("accountbank.id", "=", acctId);
        filter.and("currency.id", "=", currencyId);
        // Only balances strictly before the day count; the latest bizdate among them is taken, or
        // null if none exist.
        filter.and("bizdate", "<", day);
        DynamicObject[] balances = BusinessDataServiceHelper.load("bei_bankbalance", "id,amount,datasource,modifytime,bizdate",
                new QFilter[]{filter});
        return Arrays.stream(balances).max(Comparator.comparing(b -> b.getDate("bizdate"))).orElse(null);
    }

    private static Map<String, List<DynamicObject>> byAccountCurrency(DynamicObject[] rows) {
        // The key pairs the account id with the currency id, and insertion order is kept.
        return Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong("accountbank.id") + "_" + row.getLong("currency.id"),
                LinkedHashMap::new, Collectors.toList()));
    }
}
