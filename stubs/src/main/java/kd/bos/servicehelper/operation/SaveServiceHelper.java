// Stand-in for the platform's save service: writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Store.save(objects);
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }

    public static Object[] save(IDataEntityType type, Object[] objects) {
        DynamicObject[] rows = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            rows[i] = (DynamicObject) objects[i];
        }
        return save(rows);
    }

    public static void update(DynamicObject[] objects) {
        Store.save(objects);
    }
}
