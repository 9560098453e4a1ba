// Replacement of the shared treasury library's bank check code generator: a new unique code per call.
package kd.tmc.fbp.common.helper;

import java.util.UUID;

public class GenBankcheckCode {

    public static String genCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
