// Stand-in for the cash-management app's entry-rule service: the first enabled rule (cas_recpayrule) for the detail's account.
package kd.fi.cas.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RecPayRuleService {

    /** The name of the first enabled rule whose account is empty or the detail's account; null when none fits. */
    public String getNameByDetailApi(DynamicObject detail) {
        for (DynamicObject rule : QueryServiceHelper.query("cas_recpayrule", "name,accountbank",
                new QFilter("enable", "=", true).toArray(), "name")) {
            if (rule.getLong("accountbank") == 0L || rule.getLong("accountbank") == detail.getLong("accountbank.id")) {
                return rule.getString("name");
            }
        }
        return null;
    }
}
