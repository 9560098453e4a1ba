/*
 * Recording status codes; the only constant, RECERED, is stored as the string 3.
 */
package kd.tmc.bei.common.enums;

/**
 * 入账状态
 */
public enum ReceredTypeEnum {
    /** 已入账 */
    RECERED("3");

    private final String value;

    ReceredTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
