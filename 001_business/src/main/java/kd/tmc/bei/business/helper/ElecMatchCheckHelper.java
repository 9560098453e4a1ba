/*
 * Compares, for one day and for each account, the transaction details with the electronic
 * receipts. It loads accounts by acctFilter, then that day's details and receipts for those
 * accounts, grouped by account id. Each account with any row gets a record holding counts, matched
 * counts, debit and credit totals, the detail-minus-receipt differences and a check result.
 * Accounts with neither details nor receipts produce no record.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 电子回单与交易明细核对：按账户逐日统计
 */
public class ElecMatchCheckHelper {

    /**
     * 当日每个有交易明细或电子回单的账户一行：明细与回单的笔数、已匹配笔数、收付金额合计及差额、核对结果。
     * acctFilter 过滤银行账户，dataFilter 过滤交易明细与电子回单（含当日）。
     */
    public static List<Map<String, Object>> getAllElecRecord(Date day, QFilter acctFilter, QFilter dataFilter) {
        List<Map<String, Object>> records = new ArrayList<>(16);
        // The account's default currency is what the record shows as its currency.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks",
                "id,company,bank,defaultcurrency,issetbankinterface", new QFilter[]{acctFilter});
        // No accounts means no records.
        if (accounts.length == 0) {
            return records;
        }
        QFilter acctIn = new QFilter("accountbank.id", "in", Arrays.stream(accounts).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Grouping is by account alone, so every row of an account is summed regardless of its
        // currency.
        Map<Long, List<DynamicObject>> details = byAccount(BusinessDataServiceHelper.load("bei_transdetail",
                "id,accountbank,ismatchereceipt,debitamount,creditamount", new QFilter[]{dataFilter, acctIn}));
        Map<Long, List<DynamicObject>> receipts = byAccount(BusinessDataServiceHelper.load("bei_elecreceipt",
                "id,accountbank,ismatch,debitamount,creditamount", new QFilter[]{dataFilter, acctIn}));
        for (DynamicObject account : accounts) {
            long acctId = account.getLong("id");
            List<DynamicObject> accountDetails = details.getOrDefault(acctId, new ArrayList<>());
            List<DynamicObject> accountReceipts = receipts.getOrDefault(acctId, new ArrayList<>());
            // Skipped, so the result holds only accounts with data that day.
            if (accountDetails.isEmpty() && accountReceipts.isEmpty()) {
                continue;
            }
            BigDecimal detailDebit = sum(accountDetails, "debitamount");
            BigDecimal detailCredit = sum(accountDetails, "creditamount");
            BigDecimal elecDebit = sum(accountReceipts, "debitamount");
            BigDecimal elecCredit = sum(accountReceipts, "creditamount");
            // Detail minus receipt. For example, details debiting 500 against receipts of 450 give
            // 50; a negative value means the receipts are larger.
            BigDecimal debitBalance = detailDebit.subtract(elecDebit);
            BigDecimal creditBalance = detailCredit.subtract(elecCredit);
            // All rows are counted, matched or not.
            boolean sameCount = accountDetails.size() == accountReceipts.size();
            // signum ignores scale, so 0.00 counts as equal.
            boolean sameAmount = debitBalance.signum() == 0 && creditBalance.signum() == 0;

            Map<String, Object> record = new HashMap<>(32);
            record.put("company", account.getDynamicObject("company"));
            record.put("accountbank", account);
            record.put("bank", account.getDynamicObject("bank"));
            record.put("currency", account.getDynamicObject("defaultcurrency"));
            record.put("bizdate", day);
            record.put("detailcount", accountDetails.size());
            record.put("detailmatchcount", count(accountDetails, "ismatchereceipt"));
            record.put("detaildebittotal", detailDebit);
            record.put("detailcredittotal", detailCredit);
            record.put("eleccount", accountReceipts.size());
            record.put("elecmatchcount", count(accountReceipts, "ismatch"));
            record.put("elecdebittotal", elecDebit);
            record.put("eleccredittotal", elecCredit);
            record.put("debitbalance", debitBalance);
            record.put("creditbalance", creditBalance);
            record.put("checkresult", sameCount && sameAmount);
            String desc;
            // If both count and amount differ, the count message is the one reported.
            if (sameCount && sameAmount) {
                desc = ResManager.loadKDString("电子回单与交易明细一致", "ElecMatchCheckHelper_0", "tmc-bei-business", new Object[0]);
            } else if (!sameCount) {
                desc = ResManager.loadKDString("电子回单与交易明细笔数不一致", "ElecMatchCheckHelper_1", "tmc-bei-business", new Object[0]);
            } else {
                desc = ResManager.loadKDString("电子回单与交易明细金额不一致", "ElecMatchCheckHelper_2", "tmc-bei-business", new Object[0]);
            }
            record.put("checkresultdesc", desc);
            records.add(record);
        }
        return records;
    }

    private static Map<Long, List<DynamicObject>> byAccount(DynamicObject[] rows) {
        // Rows are grouped by account id, which is the map key the lookups above use.
        return Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong("accountbank.id")));
    }

    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }

    /**
     * Counts the rows whose boolean flag is true.
     */
    private static int count(List<DynamicObject> rows, String flagField) {
        int count = 0;
        for (DynamicObject row : rows) {
            if (row.getBoolean(flagField)) {
                count++;
            }
        }
        return count;
    }
}
