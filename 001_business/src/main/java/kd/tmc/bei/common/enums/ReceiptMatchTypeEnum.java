/*
 * How an electronic receipt was matched: PARSE stores 1 for automatic, HANDLE stores 2 for manual.
 */
package kd.tmc.bei.common.enums;

/**
 * 电子回单匹配方式
 */
public enum ReceiptMatchTypeEnum {
    /** 自动 */
    PARSE("1"),
    /** 手工 */
    HANDLE("2");

    private final String value;

    ReceiptMatchTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
