// Stand-in for the platform's database access: id generation and the project's UPDATE statements over the in-memory store.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DB {
    private static final Pattern TOKEN = Pattern.compile("\\?|'[^']*'|-?\\d+(\\.\\d+)?|[A-Za-z_][A-Za-z0-9_.]*|<>|!=|=|\\(|\\)|,");

    public static long genLongId(String tableName) {
        return Store.genId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }

    /**
     * Runs "update TABLE set col=v,... where cond" once per parameter row and returns the changed-row counts.
     * The table names an entity or entity.entry (metadata table.<t>); a column is its field with the leading
     * f dropped (fid, and fentryid on an entry table, is the row id). Conditions: =, != or <>, in (...), and,
     * or, brackets; values: ?, 'text', numbers. A cell never written holds the column default 0.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(sql);
        while (m.find()) {
            tokens.add(m.group());
        }
        // Only UPDATE statements run here, against the in-memory store, and the route argument is
        // ignored; the platform's DB hands any statement batch to the database the route names.
        if (!"update".equalsIgnoreCase(tokens.get(0)) || !"set".equalsIgnoreCase(tokens.get(2))) {
            throw new IllegalArgumentException("only UPDATE statements are supported: " + sql);
        }
        String entity = Metadata.entityOfTable(tokens.get(1));
        int[] counts = new int[params.size()];
        synchronized (Store.class) {
            List<Map<String, Object>> rows = rows(entity);
            for (int i = 0; i < params.size(); i++) {
                for (Map<String, Object> row : rows) {
                    Statement st = new Statement(tokens, params.get(i), entity.contains("."), row);
                    if (st.matches()) {
                        st.apply();
                        counts[i]++;
                    }
                }
            }
        }
        return counts;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String entity) {
        int dot = entity.indexOf('.');
        Map<Long, Map<String, Object>> heads = Store.table(dot < 0 ? entity : entity.substring(0, dot));
        if (dot < 0) {
            return new ArrayList<>(heads.values());
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> head : heads.values()) {
            Object entries = head.get(entity.substring(dot + 1));
            out.addAll(entries instanceof List ? (List<Map<String, Object>>) entries : Collections.emptyList());
        }
        return out;
    }

    /** One evaluation of the statement against one row with one parameter row. */
    private static final class Statement {
        private final List<String> tokens;
        private final Object[] params;
        private final boolean entry;
        private final Map<String, Object> row;
        private int pos;
        private int param;

        Statement(List<String> tokens, Object[] params, boolean entry, Map<String, Object> row) {
            this.tokens = tokens;
            this.params = params;
            this.entry = entry;
            this.row = row;
        }

        boolean matches() {
            pos = 3;
            param = 0;
            while (!"where".equalsIgnoreCase(tokens.get(pos))) {
                pos++;
                if ("?".equals(tokens.get(pos))) {
                    param++;
                }
            }
            pos++;
            return or();
        }

        void apply() {
            pos = 3;
            param = 0;
            while (pos < tokens.size() && !"where".equalsIgnoreCase(tokens.get(pos))) {
                String field = field(tokens.get(pos));
                pos += 2;
                row.put(field, value());
                if (",".equals(tokens.get(pos))) {
                    pos++;
                }
            }
        }

        private boolean or() {
            boolean result = and();
            while (pos < tokens.size() && "or".equalsIgnoreCase(tokens.get(pos))) {
                pos++;
                result |= and();
            }
            return result;
        }

        private boolean and() {
            boolean result = atom();
            while (pos < tokens.size() && "and".equalsIgnoreCase(tokens.get(pos))) {
                pos++;
                result &= atom();
            }
            return result;
        }

        private boolean atom() {
            if ("(".equals(tokens.get(pos))) {
                pos++;
                boolean result = or();
                pos++;
                return result;
            }
            String field = field(tokens.get(pos++));
            Object cell = row.get(field) == null ? "0" : row.get(field);
            String op = tokens.get(pos++).toLowerCase();
            if ("in".equals(op)) {
                boolean found = false;
                pos++;
                while (!")".equals(tokens.get(pos))) {
                    found |= QFilter.same(cell, value());
                    if (",".equals(tokens.get(pos))) {
                        pos++;
                    }
                }
                pos++;
                return found;
            }
            boolean same = QFilter.same(cell, value());
            return "=".equals(op) == same;
        }

        private Object value() {
            String t = tokens.get(pos++);
            if ("?".equals(t)) {
                return params[param++];
            }
            return t.startsWith("'") ? t.substring(1, t.length() - 1) : new BigDecimal(t);
        }

        private String field(String column) {
            String name = column.toLowerCase().startsWith("f") ? column.substring(1) : column;
            if ("id".equalsIgnoreCase(name) || entry && "entryid".equalsIgnoreCase(name)) {
                return "id";
            }
            for (String key : row.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    return key;
                }
            }
            return name.toLowerCase();
        }
    }
}
