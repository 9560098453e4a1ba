/*
 * Records a manual match on an electronic receipt by adding a row to its matchdetailentry
 * collection that holds the transaction detail id and its check flag.
 */
package kd.tmc.bei.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电子回单手工匹配
 */
public class HandMatchServiceHelper {

    /**
     * 在电子回单的匹配分录中记录一条匹配的交易明细
     */
    public static void setMatchDetailEntry(DynamicObject receipt, Long transDetailId, String bankCheckFlag) {
        // Each call adds a new row; existing rows for the same detail are not checked.
        DynamicObject entry = receipt.getDynamicObjectCollection("matchdetailentry").addNew();
        entry.set("e_transdetailid", transDetailId);
        entry.set("e_bankcheckflag", bankCheckFlag);
    }
}
