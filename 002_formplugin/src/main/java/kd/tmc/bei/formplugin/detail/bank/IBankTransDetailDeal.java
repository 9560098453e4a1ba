package kd.tmc.bei.formplugin.detail.bank;

import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.bean.OcrTransDetailBean;

/**
 * A bank's handler of recognised statement files, named by a bei_ocrbankstate_set row; implementations need a public
 * no-argument constructor.
 */
public interface IBankTransDetailDeal {

    void ToDeal(OcrTransDetailBean ocrReceiptBean, DealResultBean dealResult);
}
