// Replacement of the shared treasury library's constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
}
