/*
 * Recording methods, each stored as its name in lowercase; for example, CLAIM gives claim and
 * BEIPAY gives beipay.
 */
package kd.tmc.bei.common.enums;

/**
 * 入账方式
 */
public enum ReceredWayEnum {
    AUTOMATCH("automatch"), HANDMATCH("handmatch"), BEIPAY("beipay"), HANDMERGE("handmerge"), CLAIM("claim");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
