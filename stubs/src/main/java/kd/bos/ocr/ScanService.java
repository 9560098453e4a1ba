// Stand-in for the outside image system's scan service: signs the client in and gives the user's quick-scan page.
package kd.bos.ocr;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ScanService {

    /** The quick-scan page of the image system for this client and user phone. */
    public String getScanSystem(String clientId, String clientSecret, String imageUrl, String phone) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((clientId + ":" + clientSecret + ":" + phone).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            return imageUrl + "/scan?clientid=" + URLEncoder.encode(String.valueOf(clientId), "UTF-8")
                    + "&phone=" + URLEncoder.encode(String.valueOf(phone), "UTF-8") + "&token=" + token;
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
