// Stand-in for the platform's batch import plug-in: turns sheet rows into objects and saves them through the entity's save operation.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {
    protected ImportContext ctx;
    private String entity;

    void init(String entity, ImportContext ctx) {
        this.entity = entity;
        this.ctx = ctx;
    }

    protected int getBatchImportSize() {
        return 100;
    }

    /** "new" adds every row; "overridenew" updates the stored row with the same key fields, else adds. */
    public String getDefaultImportType() {
        return "new";
    }

    public String getDefaultKeyFields() {
        return "billno";
    }

    protected void beforeSave(List<ImportBillData> rows, ImportLogger logger) {
    }

    /** Saves the rows through the save operation; data is a list of {"success", "id"} per row converted. */
    protected ApiResult save(List<ImportBillData> rows, ImportLogger logger) {
        List<ImportBillData> converted = new ArrayList<>();
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData row : rows) {
            DynamicObject obj = toObject(row, logger);
            if (obj != null) {
                converted.add(row);
                objects.add(obj);
            }
        }
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        if (objects.isEmpty()) {
            return ApiResult.success(data);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entity, objects.toArray(new DynamicObject[0]), OperateOption.create());
        for (int i = 0; i < objects.size(); i++) {
            Object pk = objects.get(i).getPkValue();
            boolean success = result.getSuccessPkIds().contains(pk);
            if (!success) {
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    if (info.getPkValue() == null || info.getPkValue().equals(pk)) {
                        logger.log(converted.get(i).getStartIndex(), info.getMessage()).fail();
                    }
                }
            }
            Map<String, Object> one = new HashMap<>(4);
            one.put("success", success);
            one.put("id", pk);
            data.add(one);
        }
        return ApiResult.success(data);
    }

    private DynamicObject toObject(ImportBillData row, ImportLogger logger) {
        JSONObject data = row.getData();
        DynamicObject obj = getDefaultImportType().startsWith("override") ? findByKeys(data) : null;
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(entity);
            obj.setPkValue(data.get("id") == null ? DB.genLongId(obj.getDataEntityType().getAlias()) : data.getLong("id"));
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object value = e.getValue();
            if ("id".equals(e.getKey())) {
                continue;
            }
            if (value instanceof Map && ((Map<?, ?>) value).containsKey("importprop")) {
                value = findRef(e.getKey(), (Map<?, ?>) value);
                if (value == null) {
                    logger.log(row.getStartIndex(), String.format("%s: %s not found.", e.getKey(), e.getValue())).fail();
                    return null;
                }
            } else if (value instanceof String) {
                Date date = new ObjectConverter.DateConverter().convert(value);
                value = date != null ? date : value;
            }
            obj.set(e.getKey(), value);
        }
        return obj;
    }

    private DynamicObject findByKeys(JSONObject data) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : getDefaultKeyFields().split(",")) {
            String value = data.getString(key.trim());
            if (value == null || value.trim().isEmpty()) {
                return null;
            }
            filters.add(new QFilter(key.trim(), "=", value));
        }
        return BusinessDataServiceHelper.loadSingle(entity, "", filters.toArray(new QFilter[0]));
    }

    /** The referenced object (entity from metadata ref.ENTITY.FIELD) whose importprop field has the given value; a bare reference when given by id. */
    private DynamicObject findRef(String field, Map<?, ?> value) {
        String refEntity = Metadata.get("ref." + entity + "." + field);
        String prop = String.valueOf(value.get("importprop"));
        Object key = value.get(prop);
        DynamicObject found = refEntity == null ? null
                : BusinessDataServiceHelper.loadSingle(refEntity, prop, new QFilter(prop, "=", key).toArray());
        if (found == null && "id".equals(prop) && refEntity != null && key != null) {
            found = BusinessDataServiceHelper.newDynamicObject(refEntity);
            found.setPkValue(DynamicObject.toLong(key));
        }
        return found;
    }
}
