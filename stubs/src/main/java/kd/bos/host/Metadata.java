// Stand-in for the platform's designer metadata: merges every metadata.properties on the classpath.
package kd.bos.host;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Reads every metadata.properties on the classpath once, caches the merged settings, and lets a
 * file that the class loader lists later override an earlier one on the same key. An entity with
 * no table entry falls back to t_ plus its name, and a table with no entry maps back by the
 * reverse rule. Each service is built with its class's no-argument constructor.
 */
public final class Metadata {
    private static Properties props;

    private Metadata() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            Properties p = new Properties();
            try {
                Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("metadata.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        Properties one = new Properties();
                        one.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                        p.putAll(one);
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            props = p;
        }
        return props;
    }

    public static String get(String key) {
        return props().getProperty(key);
    }

    public static List<String> list(String key) {
        String v = get(key);
        if (v == null || v.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String s : Arrays.asList(v.split(","))) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** The table that holds the rows of an entity. */
    public static String tableOf(String entity) {
        String t = get("entity." + entity + ".table");
        return t != null ? t : "t_" + entity;
    }

    /** The entity (or entity.entry) named by a table in SQL. */
    public static String entityOfTable(String table) {
        String e = get("table." + table.toLowerCase());
        if (e != null) {
            return e;
        }
        for (String key : props().stringPropertyNames()) {
            if (key.startsWith("entity.") && key.endsWith(".table") && table.equalsIgnoreCase(get(key))) {
                return key.substring(7, key.length() - 6);
            }
        }
        return table.toLowerCase().startsWith("t_") ? table.substring(2).toLowerCase() : table;
    }

    /** Instantiates the first class listed under a key, such as a registered service. */
    public static <T> T createOne(String key) {
        List<T> created = create(key);
        if (created.isEmpty()) {
            throw new IllegalStateException("no service registered as " + key);
        }
        return created.get(0);
    }

    /** Instantiates each class listed under a key. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> create(String key) {
        List<T> out = new ArrayList<>();
        for (String cls : list(key)) {
            try {
                out.add((T) Class.forName(cls).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + cls, e);
            }
        }
        return out;
    }
}
