package kd.tmc.bei.business.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 智能收付集合工具
 */
public class SmartRecPayHelper {

    /** A new set holding the elements of every given set. */
    @SafeVarargs
    public static Set<Long> mergerSet(Set<Long>... sets) {
        Set<Long> all = new HashSet<>();
        for (Set<Long> set : sets) {
            if (set != null) {
                all.addAll(set);
            }
        }
        return all;
    }

    /** Adds the source map's sets into the target map, key by key. */
    public static void mergerMap(Map<String, HashSet<Long>> target, Map<String, HashSet<Long>> src) {
        if (src != null) {
            src.forEach((key, ids) -> target.computeIfAbsent(key, k -> new HashSet<>()).addAll(ids));
        }
    }
}
