// Replacement of the shared treasury library's bank-bill pay state enum (each name equals its value).
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    /** waiting to pay */
    OP,
    /** submitted to the bank */
    OS,
    /** paid */
    TS,
    /** payment failed */
    TF,
    /** partly paid */
    PS,
    /** not confirmed */
    NC;

    public String getValue() {
        return name();
    }
}
