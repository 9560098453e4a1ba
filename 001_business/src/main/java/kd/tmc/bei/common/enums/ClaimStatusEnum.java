/*
 * Claim status codes; the only constant, CLAIMED, is stored as the string 2.
 */
package kd.tmc.bei.common.enums;

/**
 * 认领状态
 */
public enum ClaimStatusEnum {
    CLAIMED("2");

    private final String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
