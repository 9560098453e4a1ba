// Stand-in for the platform's parameter service: app parameters are rows of entity bos_appparam (appid, org, one field per key).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_appparam", key,
                new QFilter[]{new QFilter("appid", "=", appId), new QFilter("org", "=", orgId)});
        return row == null ? null : row.get(key);
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return getAppParameter(param.getAppId(), param.getViewType(), param.getOrgId(), key);
    }

    /** The parameters of each org that has a row, keyed by the org id as text. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> params = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_appparam", null,
                new QFilter[]{new QFilter("appid", "=", param.getAppId()), new QFilter("org", "in", orgIds)})) {
            params.putIfAbsent(String.valueOf(row.getLong("org")), new HashMap<>(row.values()));
        }
        return params;
    }
}
