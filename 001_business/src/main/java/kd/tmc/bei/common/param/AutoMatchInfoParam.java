/*
 * Carries one match between a transaction detail and a business bill as a plain bean. It has a
 * no-argument constructor and a setter for each field, so it can be rebuilt from JSON. recedBillId
 * and recedBillEntryId start at 0, and their setters turn null into 0, so a match read back never
 * holds null there. The full constructor goes through those same setters.
 */
package kd.tmc.bei.common.param;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 交易明细与业务单据的匹配信息（随 CommonParam 以 JSON 传递）
 */
public class AutoMatchInfoParam {
    private String sourceEntity;
    private String transDetailNo;
    /**
     * Unlike the two bill ids, transDetailId and currencyId stay null when they are not set.
     */
    private Long transDetailId;
    private String recedBillType;
    private String recedBillNumber;
    /**
     * Defaults to 0, so a bean built with the empty constructor and never given a bill still
     * reports 0 rather than null.
     */
    private Long recedBillId = 0L;
    private Long recedBillEntryId = 0L;
    private Long currencyId;
    private String traceType;
    private BigDecimal amount;
    private String bankCheckFlag;
    private Date bizDate;

    public AutoMatchInfoParam() {
    }

    /**
     * Takes all twelve fields in declaration order. recedBillId, recedBillEntryId and currencyId
     * are adjacent Long parameters, so swapping them still compiles and no error is raised.
     */
    public AutoMatchInfoParam(String sourceEntity, String transDetailNo, Long transDetailId, String recedBillType,
                              String recedBillNumber, Long recedBillId, Long recedBillEntryId, Long currencyId,
                              String traceType, BigDecimal amount, String bankCheckFlag, Date bizDate) {
        this.sourceEntity = sourceEntity;
        this.transDetailNo = transDetailNo;
        this.transDetailId = transDetailId;
        this.recedBillType = recedBillType;
        this.recedBillNumber = recedBillNumber;
        // Uses the setters rather than direct assignment, so null ids passed here also become 0.
        setRecedBillId(recedBillId);
        setRecedBillEntryId(recedBillEntryId);
        this.currencyId = currencyId;
        this.traceType = traceType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.bizDate = bizDate;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getTransDetailNo() {
        return transDetailNo;
    }

    public void setTransDetailNo(String transDetailNo) {
        this.transDetailNo = transDetailNo;
    }

    public Long getTransDetailId() {
        return transDetailId;
    }

    public void setTransDetailId(Long transDetailId) {
        this.transDetailId = transDetailId;
    }

    public String getRecedBillType() {
        return recedBillType;
    }

    public void setRecedBillType(String recedBillType) {
        this.recedBillType = recedBillType;
    }

    public String getRecedBillNumber() {
        return recedBillNumber;
    }

    public void setRecedBillNumber(String recedBillNumber) {
        this.recedBillNumber = recedBillNumber;
    }

    /** 0 when no bill is given. */
    public Long getRecedBillId() {
        return recedBillId;
    }

    public void setRecedBillId(Long recedBillId) {
        // Null becomes 0; for example, after setRecedBillId(null), getRecedBillId() returns 0.
        this.recedBillId = recedBillId == null ? 0L : recedBillId;
    }

    /** 0 when the match is on the bill head. */
    public Long getRecedBillEntryId() {
        return recedBillEntryId;
    }

    public void setRecedBillEntryId(Long recedBillEntryId) {
        // Follows the same null-to-0 rule as recedBillId, so a match on the bill head is stored
        // with entry id 0.
        this.recedBillEntryId = recedBillEntryId == null ? 0L : recedBillEntryId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /** 动账类型：外汇买卖单的 buy/sell/fee，其他单据为分录的金额类型 */
    public String getTraceType() {
        return traceType;
    }

    public void setTraceType(String traceType) {
        this.traceType = traceType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}
