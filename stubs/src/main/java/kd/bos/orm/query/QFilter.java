// Stand-in for the platform's QFilter: field, compare and value with and/or chains, evaluated in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();
    private boolean masked;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final QFilter filter;
        private final String op;

        QFilterNest(QFilter filter, String op) {
            this.filter = filter;
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest(other, "AND"));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest(other, "OR"));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Makes the filter's own condition always true; its nests still apply. */
    public void maskCurrent() {
        masked = true;
    }

    public void clearNests() {
        nests.clear();
    }

    public void addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(filter, op));
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.masked = masked;
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.filter.copy(), n.op));
        }
        return c;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** True when every filter matches the object. */
    public static boolean matches(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (QFilterNest n : nests) {
            result = "OR".equals(n.op) ? result || n.filter.test(obj) : result && n.filter.test(obj);
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        if (masked) {
            return true;
        }
        if (property.matches("\\d+") && !obj.containsProperty(property)) {
            return compareOne(Long.valueOf(property));
        }
        for (Object v : values(obj, property)) {
            if (compareOne(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches; a path through an entry collection gives one per row. */
    static List<Object> values(Object current, String path) {
        List<Object> out = new ArrayList<>();
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                out.addAll(values(row, path));
            }
            if (((Collection<?>) current).isEmpty()) {
                out.add(null);
            }
            return out;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(path.equals("id") ? current : null);
            return out;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.containsProperty(path)) {
            out.add(obj.get(path));
            return out;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(obj.get(path));
            return out;
        }
        Object head = obj.containsProperty(path.substring(0, dot)) ? obj.get(path.substring(0, dot)) : obj.get(path.substring(0, dot) + "_id");
        return values(head, path.substring(dot + 1));
    }

    private boolean compareOne(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return actual != null;
            case "like":
            case "ftlike":
                return actual != null && like(actual.toString(), String.valueOf(value));
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(value));
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0;
            case "<":
                return order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("compare " + cp);
        }
    }

    private boolean inValues(Object actual) {
        Collection<?> options = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? Arrays.asList(Arrays.stream((long[]) value).boxed().toArray()) : Arrays.asList(value);
        for (Object o : options) {
            if (same(actual, o)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        boolean wild = pattern.contains("%") || pattern.contains("_");
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        // Without % or _ the pattern matches any text that contains it, whereas the platform turns
        // a like filter into SQL LIKE, where such a pattern matches only the whole text.
        return wild ? text.matches(re.toString()) : text.contains(pattern);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** Loose equality: numbers by value, booleans against "1"/"0", dates by time. */
    public static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return Objects.equals(a.toString(), b.toString());
    }

    private static boolean bool(Object v) {
        String s = v.toString();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        // A null value orders below every other value here, so a null field passes < and a null
        // bound passes >; in SQL, which the platform's filters become, a comparison with NULL
        // never holds.
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }

    /** The filter as JSON text: property, compare, value (dates and lists keep their kind) and nests. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private com.alibaba.fastjson.JSONObject toJson() {
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        if (value instanceof Date) {
            o.put("date", ((Date) value).getTime());
        } else if (value instanceof Collection || value instanceof Object[]) {
            o.put("list", value instanceof Collection ? new ArrayList<>((Collection<?>) value) : Arrays.asList((Object[]) value));
        } else {
            o.put("v", value);
        }
        com.alibaba.fastjson.JSONArray ns = new com.alibaba.fastjson.JSONArray();
        for (QFilterNest n : nests) {
            com.alibaba.fastjson.JSONObject j = n.filter.toJson();
            j.put("op", n.op);
            ns.add(j);
        }
        o.put("nests", ns);
        return o;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(com.alibaba.fastjson.JSON.parseObject(text));
    }

    private static QFilter fromJson(com.alibaba.fastjson.JSONObject o) {
        Object v = o.containsKey("date") ? new Date(o.getLongValue("date"))
                : o.containsKey("list") ? new ArrayList<>(o.getJSONArray("list")) : o.get("v");
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v);
        com.alibaba.fastjson.JSONArray ns = o.getJSONArray("nests");
        for (int i = 0; ns != null && i < ns.size(); i++) {
            f.nests.add(new QFilterNest(fromJson(ns.getJSONObject(i)), ns.getJSONObject(i).getString("op")));
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (QFilterNest n : nests) {
            s.append(' ').append(n.op).append(' ').append(n.filter);
        }
        return s.toString();
    }
}
