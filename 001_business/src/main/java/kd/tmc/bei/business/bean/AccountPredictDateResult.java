/*
 * Holds one account's predicted date for a bank function, with permit and change flags that
 * callers fill in through the setters after construction. Until then predictDate is null and both
 * flags are false. The second constructor also keeps the bank account record for later use.
 */
package kd.tmc.bei.business.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An account's predicted opening date for a bank function, set against a query period: permit when
 * it lies after the period, change when it lies inside it.
 */
public class AccountPredictDateResult {

    /**
     * Boxed from the long constructor argument, so it is never null once constructed.
     */
    private Long accountId;

    private Date predictDate;

    private boolean permit;

    private boolean change;

    private DynamicObject accountBank;

    public AccountPredictDateResult(String bankFunction, long compId, long accountId, Date startDate, Date endDate) {
        this.accountId = accountId;
    }

    /**
     * Reads company and id from the bank account record, so the record must have its company
     * reference loaded.
     */
    public AccountPredictDateResult(String bankFunction, Date startDate, Date endDate, DynamicObject accountBank) {
        this(bankFunction, accountBank.getDynamicObject("company").getLong("id"), accountBank.getLong("id"), startDate, endDate);
        this.accountBank = accountBank;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Date getPredictDate() {
        return predictDate;
    }

    public void setPredictDate(Date predictDate) {
        this.predictDate = predictDate;
    }

    public boolean isPermit() {
        return permit;
    }

    public void setPermit(boolean permit) {
        this.permit = permit;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
    }
}
