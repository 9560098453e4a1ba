// Stand-in for the platform's ORM reads: filtering, ordering and flat query rows over the in-memory store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Answers each read by loading every stored object of the entity, testing each with
 * QFilter.matches, sorting, and then cutting the list to top, which is ignored when it is zero or
 * less. Select text is read only as a dotted path with an optional alias, or as the single
 * case-when form below. When a selected path starts with an entry field, each entry row gives its
 * own flat row, so an object with an empty entry gives none. Nulls sort first ascending, numbers
 * compare by value, and most other unlike pairs compare as text.
 */
public final class Query {
    /** "case when FIELD = 'V' then N else M end [as] ALIAS" */
    private static final Pattern CASE_WHEN = Pattern.compile("(?i)case\\s+when\\s+([\\w.]+)\\s*=\\s*'([^']*)'\\s+then\\s+(-?\\d+)\\s+else\\s+(-?\\d+)\\s+end\\s+(?:as\\s+)?(\\w+)");

    private Query() {
    }

    /** Whole objects of an entity that match the filters, ordered by "field [asc|desc], …". */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : Store.loadAll(entity)) {
            if (QFilter.matches(obj, filters)) {
                out.add(obj);
            }
        }
        sort(out, orderBy);
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    /** Flat rows keyed by the selected text or its alias, one per entry row when entry fields are selected. */
    public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[] fields = selectFields == null || selectFields.trim().isEmpty() ? new String[0] : selectFields.split(",");
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : Store.loadAll(entity)) {
            String entry = entryOf(obj, fields);
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(obj);
            } else {
                for (DynamicObject entryRow : obj.getDynamicObjectCollection(entry)) {
                    DynamicObject view = new DynamicObject(obj.getDataEntityType());
                    view.values().putAll(obj.values());
                    DynamicObjectCollection one = new DynamicObjectCollection(entryRow.getDataEntityType(), view);
                    one.add(entryRow);
                    view.values().put(entry, one);
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (QFilter.matches(view, filters)) {
                    rows.add(flat(view, fields));
                }
            }
        }
        sort(rows, orderBy);
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        out.addAll(top > 0 && rows.size() > top ? rows.subList(0, top) : rows);
        return out;
    }

    private static String entryOf(DynamicObject obj, String[] fields) {
        for (String f : fields) {
            String path = f.trim().split("\\s+")[0];
            int dot = path.indexOf('.');
            if (dot > 0 && obj.values().get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                return path.substring(0, dot);
            }
        }
        return null;
    }

    private static DynamicObject flat(DynamicObject view, String[] fields) {
        DynamicObject row = new DynamicObject(view.getDataEntityType());
        for (String f : fields) {
            Matcher caseWhen = CASE_WHEN.matcher(f.trim());
            if (caseWhen.matches()) {
                Object v = value(view, caseWhen.group(1));
                boolean hit = v != null && caseWhen.group(2).equals(String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
                row.values().put(caseWhen.group(5), Long.valueOf(hit ? caseWhen.group(3) : caseWhen.group(4)));
                continue;
            }
            String[] parts = f.trim().split("\\s+(?i:as\\s+)?");
            String path = parts[0].trim();
            Object v = value(view, path);
            row.values().put(parts.length > 1 ? parts[parts.length - 1].trim() : path, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return row;
    }

    private static Object value(DynamicObject obj, String path) {
        Object cur = obj;
        for (String part : path.split("\\.")) {
            if (cur instanceof DynamicObjectCollection) {
                cur = ((DynamicObjectCollection) cur).isEmpty() ? null : ((DynamicObjectCollection) cur).get(0);
            }
            if (!(cur instanceof DynamicObject)) {
                // After a non-object, only "id" still answers, with the value itself, so a
                // reference held as a bare id reads back through "field.id".
                return "id".equals(part) ? cur : null;
            }
            cur = ((DynamicObject) cur).get(part);
        }
        return cur instanceof DynamicObjectCollection ? null : cur;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> one = (a, b) -> {
                Object x = value(a, field);
                Object y = value(b, field);
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? -1 : 1;
                }
                if (x instanceof Number && y instanceof Number) {
                    return DynamicObject.toBigDecimal(x).compareTo(DynamicObject.toBigDecimal(y));
                }
                if (x instanceof Date || x instanceof Comparable && x.getClass() == y.getClass()) {
                    return ((Comparable) x).compareTo(y);
                }
                return x.toString().compareTo(y.toString());
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        list.sort(cmp);
    }
}
