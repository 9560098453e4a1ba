/*
 * Supplies the batch id, paying account, currency and detail lines for a pay request built from a
 * list of bank agent bills. Account and currency are read from the first bill only, while details
 * come from every entry of every bill.
 */
package kd.tmc.bei.business.ebservice.request.datasource.bankagent;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 代发银行付款单的请求数据：一批单据一个批次，每条分录一笔明细（明细流水号为分录主键）
 */
public class BankAgentRequestDataSource {

    private final String batchSeqId;

    private final List<DynamicObject> bankBills;

    public BankAgentRequestDataSource(String batchSeqId, List<DynamicObject> bankBills) {
        this.batchSeqId = batchSeqId;
        this.bankBills = bankBills;
    }

    public String getBatchSeqId() {
        return batchSeqId;
    }

    /** 付款账号 */
    public String getAccNo() {
        // Only the first bill is read, so every bill in the batch goes out under its account
        // number.
        return bankBills.get(0).getString("accountbank.bankaccountnumber");
    }

    public String getCurrency() {
        // Also read from the first bill only.
        return bankBills.get(0).getString("currency.number");
    }

    /**
     * Builds one detail per entry across all bills, so two bills with 3 and 2 entries give 5
     * details. Each detail's useCn is its parent bill's description, and its detailSeqID is the
     * entry's primary key.
     */
    public List<JSONObject> getDetails() {
        List<JSONObject> details = new ArrayList<>();
        for (DynamicObject bill : bankBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
                details.add(new JSONObject().fluentPut("detailSeqID", entry.getPkValue().toString())
                        .fluentPut("recAccNo", entry.getString("e_payeeaccbanknum")).fluentPut("recAccName", entry.getString("e_payeename"))
                        .fluentPut("recBankName", entry.getString("e_payeebankname")).fluentPut("amount", entry.getBigDecimal("e_amount"))
                        .fluentPut("useCn", bill.getString("description")));
            }
        }
        return details;
    }
}
