// Stand-in for the platform's permission service: a user's orgs from the stored grants (perm_userorg: user, org, allorg).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    /**
     * Unlike the platform, this stub ignores the app, entity and permission item arguments.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appType, String appId, String entity, String permItem) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : BusinessDataServiceHelper.load("perm_userorg", "user,org,allorg", new QFilter("user", "=", userId).toArray())) {
            all |= grant.getBoolean("allorg");
            if (grant.getLong("org") != 0L) {
                orgs.add(grant.getLong("org"));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }
}
