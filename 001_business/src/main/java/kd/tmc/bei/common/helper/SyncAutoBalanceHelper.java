/*
 * Creates or updates daily account balances from offline transaction details. checkAndAutoBalance
 * keeps only details from the offline sources and passes them to autoCreateBalance.
 * autoCreateBalance groups the details by a company_account_currency_date key and writes the
 * closing balance of each group's last detail to bei_bankbalance. getKey builds that key string,
 * and getBalanceFilter parses it to find existing balances, both when creating balances and in
 * deleteBalanceInfo.
 */
package kd.tmc.bei.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 根据离线交易明细自动生成账户余额
 */
public class SyncAutoBalanceHelper {

    /** 离线来源：引入、回单生成、文件识别 */
    public static final List<String> OFFLINE_SOURCES = Collections.unmodifiableList(Arrays.asList(DataSourceEnum.IMPORT.getValue(),
            DataSourceEnum.RECEIPTGEN.getValue(), DataSourceEnum.FROMIMG.getValue()));

    /**
     * 只对离线来源（引入、回单生成、文件识别）的交易明细生成余额
     */
    public static void checkAndAutoBalance(DynamicObject[] details) {
        // Details from other sources, such as fromifm, are dropped; if none remain, nothing is
        // saved.
        DynamicObject[] offline = Arrays.stream(details)
                .filter(d -> OFFLINE_SOURCES.contains(d.getString("datasource")))
                .toArray(DynamicObject[]::new);
        if (offline.length > 0) {
            autoCreateBalance(offline, null);
        }
    }

    /**
     * 按 公司_银行账户_币别_日期 分组，当日余额取按交易时间、排序号最后一笔明细的交易后余额，写入账户余额。
     * 最后一笔明细没有余额时不生成，messages 不为空时记下提示。
     */
    public static void autoCreateBalance(DynamicObject[] details, List<String> messages) {
        // A LinkedHashMap keeps the groups in the order they first appear in the input, so the
        // balances are saved in that order.
        Map<String, List<DynamicObject>> groups = Arrays.stream(details)
                .collect(Collectors.groupingBy(SyncAutoBalanceHelper::getKey, LinkedHashMap::new, Collectors.toList()));
        List<DynamicObject> balances = new ArrayList<>(groups.size());
        for (List<DynamicObject> dayDetails : groups.values()) {
            // The last detail is the one with the greatest biztime; a null time sorts before any
            // time, and ties go to the larger sortno. For example, two details at the same time
            // with sortno 3 and 5 give the one with 5. get cannot fail, because each group holds
            // at least one detail.
            DynamicObject last = dayDetails.stream().max(Comparator
                    .comparing((DynamicObject d) -> d.getDate("biztime"), Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(d -> d.getLong("sortno"))).get();
            if (last.get("transbalance") == null) {
                if (messages != null) {
                    messages.add(String.format(ResManager.loadKDString("银行账户%1$s在%2$s的最后一笔交易明细没有余额，未生成账户余额。",
                            "SyncAutoBalanceHelper_0", "tmc-bei-common", new Object[0]),
                            last.getString("accountbank.bankaccountnumber"), DateUtils.formatString(last.getDate("bizdate"), "yyyy-MM-dd")));
                }
                continue;
            }
            // An existing balance for the same company, account, currency and date is loaded and
            // overwritten. If there is none, a new balance is filled with the head fields below.
            DynamicObject balance = BusinessDataServiceHelper.loadSingle("bei_bankbalance", "id", getBalanceFilter(getKey(last)).toArray());
            if (balance == null) {
                balance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
                balance.set("company", last.getDynamicObject("company"));
                balance.set("accountbank", last.getDynamicObject("accountbank"));
                balance.set("bank", last.getDynamicObject("accountbank").getDynamicObject("bank"));
                balance.set("currency", last.getDynamicObject("currency"));
                balance.set("bizdate", DateUtils.getDataFormat(last.getDate("bizdate"), true));
            }
            balance.set("amount", last.getBigDecimal("transbalance"));
            balance.set("valibalance", last.getBigDecimal("transbalance"));
            // Generated balances are always marked import, whatever source the details came from.
            balance.set("datasource", DataSourceEnum.IMPORT.getValue());
            balance.set("modifytime", DateUtils.getCurrentTime());
            balances.add(balance);
        }
        // All balances, new and updated, are saved in a single call after the loop.
        SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
    }

    /**
     * 删除 公司_银行账户_币别_yyyy-MM-dd 对应的账户余额
     */
    public static void deleteBalanceInfo(List<String> keys) {
        for (String key : keys) {
            DeleteServiceHelper.delete("bei_bankbalance", getBalanceFilter(key).toArray());
        }
    }

    private static String getKey(DynamicObject detail) {
        return detail.getLong("company.id") + "_" + detail.getLong("accountbank.id") + "_" + detail.getLong("currency.id")
                + "_" + DateUtils.formatString(detail.getDate("bizdate"), "yyyy-MM-dd");
    }

    private static QFilter getBalanceFilter(String key) {
        // The key splits on underscores into four parts. For example, 100_200_1 followed by a
        // yyyy-MM-dd date gives company 100, account 200, currency 1 and that date. Ids are
        // numbers and the date uses hyphens, so no part contains an underscore.
        String[] split = key.split("_");
        QFilter filter = new QFilter("company", "=", Long.parseLong(split[0]));
        filter.and("accountbank", "=", Long.parseLong(split[1]));
        filter.and("currency", "=", Long.parseLong(split[2]));
        filter.and("bizdate", "=", DateUtils.stringToDate(split[3], "yyyy-MM-dd"));
        return filter;
    }
}
