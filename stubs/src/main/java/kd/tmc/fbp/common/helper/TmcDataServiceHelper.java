// Replacement of the shared treasury library's data helper: loads and saves through the platform services.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {

    public static Map<Object, DynamicObject> loadFromCache(String entity, String props, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, props, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** The first match, or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, null, filters);
    }

    /** The first match, or null. */
    public static DynamicObject loadSingleFromCache(String entity, String props, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, props, filters);
    }

    public static DynamicObject[] load(Object[] ids, IDataEntityType type) {
        return BusinessDataServiceHelper.load(ids, new DynamicObjectType(type.getName()));
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static DynamicObject[] load(String entity, String props, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, props, filters);
    }

    /** The object with this primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The first match, or null. */
    public static DynamicObject loadSingle(String entity, String props, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, props, filters);
    }

    public static DynamicObject[] load(String entity, String props, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.load(entity, props, filters, orderBy, top);
    }

    public static void save(DynamicObject[] objects) {
        SaveServiceHelper.save(objects);
    }

    /** The rows of a multi-basedata property holding the given objects, each as fbasedataid. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject data, String prop, DynamicObject[] values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(data.getDynamicObjectCollection(prop).getDynamicObjectType(), data);
        for (DynamicObject value : values) {
            rows.addNew().set("fbasedataid", value);
        }
        return rows;
    }
}
