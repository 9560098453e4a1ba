// Stand-in for the platform's ORM utilities: a deep copy of a data object.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /** A deep copy of the object and its entry rows; clearPrimaryKeyValue leaves every id empty. */
    public static DynamicObject clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> v : source.values().entrySet()) {
            if (v.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v.getValue();
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copies.add(clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                copy.set(v.getKey(), copies);
            } else if (!(clearPrimaryKeyValue && "id".equals(v.getKey()))) {
                copy.set(v.getKey(), v.getValue());
            }
        }
        return copy;
    }
}
