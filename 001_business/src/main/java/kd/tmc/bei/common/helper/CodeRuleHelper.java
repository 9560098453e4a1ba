/*
 * Passes number generation straight to the fbp CodeRuleHelper of the same name, with the same four
 * arguments.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则取号
 */
public class CodeRuleHelper {

    /**
     * 按实体的编码规则生成编号，没有可用的编码规则时为空
     */
    public static String generateNumber(String entity, DynamicObject data, String orgId, String ruleId) {
        return kd.tmc.fbp.common.helper.CodeRuleHelper.generateNumber(entity, data, orgId, ruleId);
    }
}
