/*
 * Supplies pay query fields for one bill entry: the bill key as batch id, the entry key as detail
 * id, and the entry sub-account's number as the account.
 */
package kd.tmc.bei.business.ebservice.request.datasource.banktrans;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资金上划单一条分录的请求数据：批次号为单据主键，明细流水号为分录主键，付款账号为分录子账户
 */
public class BankTransUpRequestDataSource {

    private final DynamicObject bill;

    private final DynamicObject entry;

    public BankTransUpRequestDataSource(DynamicObject bill, DynamicObject entry) {
        this.bill = bill;
        this.entry = entry;
    }

    public String getBatchSeqId() {
        return bill.getPkValue().toString();
    }

    public String getDetailSeqId() {
        return entry.getPkValue().toString();
    }

    public String getAccNo() {
        // Read from the entry's sub-account, not from the bill.
        return entry.getString("subacct.bankaccountnumber");
    }
}
