// Stand-in for the platform's data set: query rows held in memory, with grouping and distinct.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private Iterator<Row> cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public static DataSet of(List<DynamicObject> objects) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : objects) {
            rows.add(new Row(new LinkedHashMap<>(obj.values())));
        }
        return new DataSet(rows);
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    /** Grouping: one row per distinct combination of the fields, plus the sums asked for. */
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    public DataSet distinct() {
        LinkedHashSet<Map<String, Object>> seen = new LinkedHashSet<>();
        for (Row row : rows) {
            seen.add(row.values());
        }
        List<Row> out = new ArrayList<>();
        for (Map<String, Object> v : seen) {
            out.add(new Row(v));
        }
        return new DataSet(out);
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call starts a new pass over the held rows, so in this stub a data set can be read
        // many times, unlike the platform's data set, which can be iterated only once.
        return rows.iterator();
    }

    /**
     * This stub's close has an empty body, whereas the platform's close releases the data set's
     * resources.
     */
    @Override
    public void close() {
    }

    public boolean hasNext() {
        if (cursor == null) {
            cursor = rows.iterator();
        }
        return cursor.hasNext();
    }

    public Row next() {
        hasNext();
        return cursor.next();
    }

    public static class GroupbyDataSet {
        private final List<Row> source;
        private final String[] fields;
        private final List<String> sums = new ArrayList<>();

        GroupbyDataSet(List<Row> source, String[] fields) {
            this.source = source;
            this.fields = fields;
        }

        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            Map<Map<String, Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row row : source) {
                Map<String, Object> key = new LinkedHashMap<>();
                for (String f : fields) {
                    key.put(f, row.get(f));
                }
                Map<String, Object> group = groups.computeIfAbsent(key, LinkedHashMap::new);
                for (String f : sums) {
                    BigDecimal v = row.getBigDecimal(f);
                    group.put(f, v == null ? group.getOrDefault(f, BigDecimal.ZERO) : ((BigDecimal) group.getOrDefault(f, BigDecimal.ZERO)).add(v));
                }
            }
            List<Row> out = new ArrayList<>();
            for (Map<String, Object> group : groups.values()) {
                out.add(new Row(group));
            }
            return new DataSet(out);
        }
    }
}
