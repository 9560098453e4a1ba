/*
 * Values of the receipt to-do tabs: getValue gives 0 for the unrecorded tab and 1 for the recorded
 * tab.
 */
package kd.tmc.bei.common.enums;

/**
 * 收款待办页签:未入账/已入账
 */
public enum TabRecordStatusEnum {
    /** 未入账 */
    NORECORD("0"),
    /** 已入账 */
    ALRECORD("1");

    private final String value;

    TabRecordStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
