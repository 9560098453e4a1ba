// Stand-in for the platform's delete service: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.objects(entity, filters, null, -1)) {
            count += Store.delete(entity, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(kd.bos.dataentity.metadata.IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
