/*
 * Answers permission questions about bank organisations for a user by delegating to
 * TmcOrgDataHelper and PermissionServiceHelper. getAuthorizedBankOrg turns the permitted ids into
 * bos_org rows. getIdList turns such rows back into a list of ids.
 */
package kd.tmc.bei.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 组织帮助类:当前用户有权限的银行组织
 */
public class OrgHelper {

    /**
     * 用户对该实体、权限项有权限的组织id;全部组织授权时为所有组织
     */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entity, String permItemId) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entity, permItemId);
    }

    /**
     * 有权限的组织(每行含 id)
     */
    public static DynamicObjectCollection getAuthorizedBankOrg(Long userId, String entity, String permItemId) {
        // Passes an empty appId. The resulting id list then feeds an "in" filter on bos_org that
        // reads only the id column.
        List<Long> orgIds = getAuthorizedBankOrgId(userId, "", entity, permItemId);
        return QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("id", "in", orgIds)});
    }

    /**
     * 用户是否拥有全部组织的权限
     */
    public static boolean getCacheUserPermission(Long userId, String appId, String entity, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, "", appId, entity, permItemId).hasAllOrgPerm();
    }

    /**
     * Reads the id column of each row in order, into a list sized to the row count.
     */
    public static List<Long> getIdList(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
