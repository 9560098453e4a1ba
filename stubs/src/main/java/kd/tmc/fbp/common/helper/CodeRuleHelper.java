// Replacement of the shared treasury library's code rule helper: the number the entity's code rule gives.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {

    /** Null when no code rule applies. */
    public static String generateNumber(String entity, DynamicObject data, String orgId, String ruleId) {
        return CodeRuleServiceHelper.getNumber(entity, data, orgId);
    }
}
