// Replacement of the shared treasury library's org permission helper: the orgs (bos_org) a user is granted.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, "", appId, entity, permItem);
        if (!perm.hasAllOrgPerm()) {
            return new ArrayList<>(perm.getHasPermOrgs());
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", null)) {
            ids.add(DynamicObject.toLong(org.getPkValue()));
        }
        return ids;
    }
}
