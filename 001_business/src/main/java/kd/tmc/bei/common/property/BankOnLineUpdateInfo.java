/*
 * Holds one account row for a balance update. Every value is set in the constructor, and only
 * accountbankId also has a setter. lstbalance, amount and balance keep the previous-day,
 * current-day and derived balances exactly as given, with no check made between them.
 */
package kd.tmc.bei.common.property;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 余额修改所需的一行账户信息：组织、银行、账户、币别、上日余额、当日余额、推算余额及日期区间
 */
public class BankOnLineUpdateInfo {
    private Long orgId;
    private Long bankId;
    private Long accountbankId;
    private Long currencyId;
    private BigDecimal lstbalance;
    private BigDecimal amount;
    /**
     * Holds the derived figure; nothing in this class recomputes it from lstbalance and amount.
     */
    private BigDecimal balance;
    private Date startDate;
    private Date endDate;

    public BankOnLineUpdateInfo(Long orgId, Long bankId, Long accountbankId, Long currencyId, BigDecimal lstbalance,
            BigDecimal amount, BigDecimal balance, Date startDate, Date endDate) {
        this.orgId = orgId;
        this.bankId = bankId;
        this.accountbankId = accountbankId;
        this.currencyId = currencyId;
        this.lstbalance = lstbalance;
        this.amount = amount;
        this.balance = balance;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBankId() {
        return bankId;
    }

    public Long getAccountbankId() {
        return accountbankId;
    }

    /**
     * The only setter, so a row can be pointed at another account after it is built; all other
     * fields keep their constructed values.
     */
    public void setAccountbankId(Long accountbankId) {
        this.accountbankId = accountbankId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getLstbalance() {
        return lstbalance;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
