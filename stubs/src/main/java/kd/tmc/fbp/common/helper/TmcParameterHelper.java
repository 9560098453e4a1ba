// Replacement of the shared treasury library's parameter helper: app parameters of an org.
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TmcParameterHelper {

    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        Object v = SystemParamServiceHelper.getAppParameter(appId, "08", orgId, key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }
}
