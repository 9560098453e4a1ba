/*
 * Maps each bill status to the one-letter code stored on the bill; for example, getValue gives D
 * for PAY and E for BEING.
 */
package kd.tmc.bei.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C"),
    /** 收款中 */
    BEING("E"),
    /** 已付款/已收款 */
    PAY("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
