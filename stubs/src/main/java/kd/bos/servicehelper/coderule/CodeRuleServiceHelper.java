// Stand-in for the platform's code rule service: numbers from the enabled code rule stored for an entity (bos_coderule).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    /** The rule's prefix and its next serial in six digits, or null when the entity has no enabled rule. */
    public static synchronized String getNumber(String entity, DynamicObject data, String orgId) {
        QFilter filter = new QFilter("bizobject", "=", entity).and("enable", "=", true);
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id,prefix,serial", filter.toArray());
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule.getString("prefix") + String.format("%06d", serial);
    }
}
