/*
 * Where a transaction detail came from; getValue gives the lowercase string stored in the
 * datasource field, such as import or fromimg.
 */
package kd.tmc.bei.common.enums;

/**
 * 交易明细数据来源
 */
public enum DataSourceEnum {
    /** 离线引入 */
    IMPORT("import"),
    /** 电子回单生成 */
    RECEIPTGEN("receiptgen"),
    /** 文件识别引入 */
    FROMIMG("fromimg"),
    /** 内部金融 */
    FROMIFM("fromifm");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
