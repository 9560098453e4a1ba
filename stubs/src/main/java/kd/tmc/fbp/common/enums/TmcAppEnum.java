// Replacement of the shared treasury library's application enum.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    BEI("bei"), CAS("cas");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The app number a form's show parameter carries as its app id. */
    public String getValue() {
        return id;
    }
}
