/*
 * Holds the inputs for an electronic receipt query, set once through the constructor and read
 * through getters: one bank account, a currency and a date range.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 电子回单查询入参封装
 **/
public class ReceiptQueryParam {

    private DynamicObject accountBank; // 银行账户

    private DynamicObject currency; // 币别

    private Date beginDate; // 开始日期

    private Date endDate; // 结束日期

    /**
     * No field has a setter, so each query needs a new instance; nulls are stored as given.
     */
    public ReceiptQueryParam(DynamicObject accountBank, DynamicObject currency, Date beginDate, Date endDate) {
        this.accountBank = accountBank;
        this.currency = currency;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
