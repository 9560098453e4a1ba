// Stand-in for the platform's cash-management extension helper.
package kd.bos.ext.fi.botp.helper;

import java.util.Collection;
import java.util.Map;

public class CasHelper {

    public static boolean isNotEmpty(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).toString().trim().length() > 0;
        }
        if (obj instanceof Collection) {
            return !((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return !((Map<?, ?>) obj).isEmpty();
        }
        return !obj.getClass().isArray() || java.lang.reflect.Array.getLength(obj) > 0;
    }
}
