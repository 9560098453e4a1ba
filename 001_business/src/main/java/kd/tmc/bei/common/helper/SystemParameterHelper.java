package kd.tmc.bei.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * 出纳系统参数
 */
public class SystemParameterHelper {

    /** Whether the org books its bank journals from vouchers (cash-management parameter). */
    public static boolean isVoucherBookJournal(long orgId) {
        Object value = SystemParamServiceHelper.getAppParameter(TmcAppEnum.CAS.getId(), "08", orgId, "isvoucherbookjournal");
        return Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(value);
    }
}
