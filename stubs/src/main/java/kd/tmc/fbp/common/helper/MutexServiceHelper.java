// Replacement of the shared treasury library's mutex helper: in-process locks per entity, operation and id.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

public class MutexServiceHelper {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    private static String key(String id, String entity, String op) {
        return entity + "|" + op + "|" + id;
    }

    public static boolean request(String id, String entity, String op) {
        return LOCKS.add(key(id, entity, op));
    }

    public static void release(String id, String entity, String op) {
        LOCKS.remove(key(id, entity, op));
    }

    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String op) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, request(id, entity, op));
        }
        return result;
    }

    public static void batchRelease(List<String> ids, String entity, String op) {
        for (String id : ids) {
            release(id, entity, op);
        }
    }

    /** The granted ids; an error for each data row whose lock was refused. */
    public static List<String> getRequestResultList(DynamicObject[] data, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        List<String> granted = new ArrayList<>();
        for (DynamicObject obj : data) {
            String id = String.valueOf(obj.getPkValue());
            if (Boolean.TRUE.equals(request.get(id))) {
                granted.add(id);
            } else {
                errors.add(new OperateErrorInfo(String.format("%s is locked by another operation.", id), ErrorLevel.Error, obj.getPkValue()));
            }
        }
        return granted;
    }
}
