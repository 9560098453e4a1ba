// Stand-in for the platform's database: an in-memory store, one table per table name.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Keeps every table in a static in-memory map keyed by table name and then by long id, so data
 * lasts only while the JVM runs, and clear() wipes it. Saving turns objects into plain maps: an
 * entry collection becomes a list of rows, and a referenced object becomes a Ref holding its
 * entity, its id and a snapshot nested at most three levels deep. Loading builds fresh objects and
 * resolves each Ref from the current row of its table. Without that row it falls back to the
 * snapshot, and then to a bare object that carries only the id. Ids come from a counter starting
 * above 2^31, and a zero or null key counts as no key.
 */
public final class Store {
    private static final int DEPTH = 3;
    private static final AtomicLong IDS = new AtomicLong(1L << 31);
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new LinkedHashMap<>();

    /** A stored reference: the referenced entity, its id and what it held when saved. */
    private static final class Ref {
        final String entity;
        final Object id;
        final Map<String, Object> snapshot;

        Ref(String entity, Object id, Map<String, Object> snapshot) {
            this.entity = entity;
            this.id = id;
            this.snapshot = snapshot;
        }
    }

    private Store() {
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** The stored rows of an entity's table; the platform's SQL works on them directly. */
    public static synchronized Map<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(Metadata.tableOf(entity), t -> new LinkedHashMap<>());
    }

    public static Long key(Object pk) {
        if (pk == null) {
            return null;
        }
        long id = DynamicObject.toLong(pk);
        return id == 0L ? null : id;
    }

    /** Saves objects, giving new objects and entry rows ids; returns the saved objects. */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            assignIds(obj);
            String entity = obj.getDataEntityType().getName();
            table(entity).put(key(obj.getPkValue()), toRow(obj, 0));
            obj.getDataEntityState().setFromDatabase(true);
        }
        return objects;
    }

    private static void assignIds(DynamicObject obj) {
        if (key(obj.getPkValue()) == null) {
            obj.setPkValue(genId());
        } else if (!(obj.getPkValue() instanceof Long)) {
            obj.setPkValue(key(obj.getPkValue()));
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static Map<String, Object> toRow(DynamicObject obj, int depth) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            row.put(e.getKey(), toCell(e.getValue(), depth));
        }
        return row;
    }

    private static Object toCell(Object v, int depth) {
        if (v instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                rows.add(toRow(r, depth));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            return new Ref(ref.getDataEntityType().getName(), ref.getPkValue(), depth < DEPTH ? toRow(ref, depth + 1) : null);
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    /** A copy of every table, for a transaction to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, Map<String, Object>>> t : TABLES.entrySet()) {
            Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, Map<String, Object>> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), copyRow(r.getValue()));
            }
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Long, Map<String, Object>>>) snapshot);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyRow(Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>(row);
        for (Map.Entry<String, Object> e : copy.entrySet()) {
            if (e.getValue() instanceof List) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> r : (List<Map<String, Object>>) e.getValue()) {
                    rows.add(copyRow(r));
                }
                e.setValue(rows);
            }
        }
        return copy;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> row = table(entity).get(key(pk));
        return row == null ? null : stored(fromRow(new DynamicObjectType(entity), row, 0));
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entity);
        for (Map<String, Object> row : table(entity).values()) {
            out.add(stored(fromRow(type, row, 0)));
        }
        return out;
    }

    private static DynamicObject stored(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    public static synchronized Set<String> fieldsOf(String entity) {
        Set<String> names = new LinkedHashSet<>();
        for (Map<String, Object> row : table(entity).values()) {
            names.addAll(row.keySet());
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromRow(DynamicObjectType type, Map<String, Object> row, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Map<String, Object> r : (List<Map<String, Object>>) v) {
                    rows.add(fromRow(rows.getDynamicObjectType(), r, depth));
                }
            } else if (v instanceof Ref) {
                obj.set(e.getKey(), resolve((Ref) v, depth + 1));
            } else {
                obj.set(e.getKey(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return obj;
    }

    private static DynamicObject resolve(Ref ref, int depth) {
        DynamicObjectType type = new DynamicObjectType(ref.entity);
        Map<String, Object> stored = key(ref.id) == null ? null : table(ref.entity).get(key(ref.id));
        Map<String, Object> row = stored != null ? stored : ref.snapshot;
        if (row == null || depth > DEPTH) {
            DynamicObject bare = new DynamicObject(type);
            bare.setPkValue(ref.id);
            return bare;
        }
        return fromRow(type, row, depth);
    }
}
