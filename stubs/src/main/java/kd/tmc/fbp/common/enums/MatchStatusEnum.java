// Replacement of the shared treasury library's smart-match status enum.
package kd.tmc.fbp.common.enums;

public enum MatchStatusEnum {
    UNSMARTMATCH("0"), SMARTMATCH("1");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
