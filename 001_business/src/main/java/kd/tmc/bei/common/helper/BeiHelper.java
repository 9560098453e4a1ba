/*
 * Generic emptiness checks; isNotEmpty simply negates isEmpty.
 */
package kd.tmc.bei.common.helper;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 银企通用判断
 */
public class BeiHelper {

    /** Null, blank text, and empty collections, maps and arrays are empty. */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Text containing only whitespace counts as empty; for example, three spaces trim to
            // an empty string.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other object that is not an array, such as a number, is never empty; an array is
        // empty only when its length is 0.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
