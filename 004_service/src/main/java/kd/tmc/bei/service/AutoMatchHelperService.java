/*
 * Passes every argument unchanged to AutoMatchServiceHelper.excute, so other apps can reach it by
 * dispatched call. In AutoMatchServiceTest, doexecute true matches the given rows and false
 * cancels them.
 */
package kd.tmc.bei.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 自动匹配服务：执行或撤销交易明细与业务单据的匹配
 */
public class AutoMatchHelperService {

    public void excute(List<AutoMatchInfoParam> tAutoMatchInfoList, String receredway, Map<Long, String> tRuleNameMap,
                       Boolean doexecute, Set<Object> autoRecPayBizBillIdSet) throws Exception {
        AutoMatchServiceHelper.excute(tAutoMatchInfoList, receredway, tRuleNameMap, doexecute, autoRecPayBizBillIdSet);
    }
}
