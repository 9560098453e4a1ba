package kd.tmc.bei.common.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 金额加密：代发付款分录按加密金额（e_encryptamount）存放实付金额
 */
public class AmountHelper {

    /** The stored form of an amount: Base64 of its plain text without trailing zeros, so 100 and 100.00 agree. */
    public static String encodeAmount(BigDecimal amount) {
        String plain = amount.signum() == 0 ? "0" : amount.stripTrailingZeros().toPlainString();
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }
}
