// Replacement of the shared treasury library's enum of the fund-bill kinds a detail is matched with.
package kd.tmc.fbp.common.enums;

public enum MatchBizTypeEnum {
    PAY, AGENTPAY, TRANSDOWN, TRANSHANDLE, REC, TRANSUP
}
