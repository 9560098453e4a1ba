// Replacement of the shared treasury library's entry-status enum of transaction details ("1" is the lock marker of the match SQL).
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {
    Pending("0"), ACCOUNTED("3");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
