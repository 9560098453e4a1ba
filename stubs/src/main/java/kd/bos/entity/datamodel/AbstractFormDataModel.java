// Stand-in for the platform's form data model: one data entity with its entries; setValue outside beginInit/endInit reports the change.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private Consumer<PropertyChangedArgs> changeListener;
    private int initLevel;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, which always returns the same entity with its
     * entries. In the platform's model, the flag says whether entry data is included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObjectCollection entry = entryOf(key);
        return entry == null || row < 0 || row >= entry.size() ? null : entry.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        changed(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        entryOf(key).get(row).set(key, value);
        changed(key);
    }

    private void changed(String key) {
        if (initLevel == 0 && changeListener != null) {
            changeListener.accept(new PropertyChangedArgs(() -> key));
        }
    }

    /** The entry whose rows hold the field; the first entry when none does yet. */
    private DynamicObjectCollection entryOf(String key) {
        String field = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        DynamicObjectCollection first = null;
        for (Object v : dataEntity.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                first = first == null ? rows : first;
                if (!rows.isEmpty() && (rows.get(0).containsProperty(field) || rows.get(0).containsProperty(key))) {
                    return rows;
                }
            }
        }
        return first;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<String> fields = setter.getFields();
        int[] created = new int[setter.getRows().size()];
        for (int r = 0; r < created.length; r++) {
            Object[] values = setter.getRows().get(r);
            DynamicObject row = rows.addNew();
            for (int i = 0; i < fields.size(); i++) {
                row.set(fields.get(i), i < values.length ? values[i] : null);
            }
            row.set("seq", rows.size());
            created[r] = rows.size() - 1;
        }
        return created;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }
}
