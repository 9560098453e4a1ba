// Replacement of the shared treasury library's bank-interface function enum.
package kd.tmc.fbp.common.enums;

public enum BankFuncEnum {
    QUERY("query"), RECEIPT("receipt");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
