// Replacement of the shared treasury library's gateway helper: gateway pay states to bank-bill states.
package kd.tmc.fbp.service.ebservice.utils;

import kd.tmc.fbp.common.enums.BeBillStatusEnum;

public class BeServiceHelper {

    public static BeBillStatusEnum transferState(String ebStatus) {
        if ("success".equals(ebStatus)) {
            return BeBillStatusEnum.TS;
        }
        if ("fail".equals(ebStatus)) {
            return BeBillStatusEnum.TF;
        }
        return "submitted".equals(ebStatus) ? BeBillStatusEnum.OS : BeBillStatusEnum.NC;
    }
}
