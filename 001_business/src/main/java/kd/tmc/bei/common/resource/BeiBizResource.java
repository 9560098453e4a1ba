/*
 * Supplies localized message texts, each loaded through ResManager by its own resource key in
 * tmc-bei-common. The %s placeholders are left for callers to fill, for example with String.format
 * and an account number.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银企互联业务提示文本
 */
public class BeiBizResource {

    /** 账户正在下载电子回单，%s 为银行账号 */
    public String getReceipt_Lock() {
        return ResManager.loadKDString("银行账户%s正在下载电子回单，请稍后再试。", "BeiBizResource_0", "tmc-bei-common");
    }

    /** 未选择数据 */
    public String getPleaseSelect() {
        return ResManager.loadKDString("请选择要执行的数据。", "BeiBizResource_1", "tmc-bei-common");
    }

    /** 一次最多选择 5 行 */
    public String getMaxSelectColInfoMsg() {
        // The limit of 5 appears only in the text; this class does not enforce it.
        return ResManager.loadKDString("最多只能选择5条数据。", "BeiBizResource_2", "tmc-bei-common");
    }

    /** 账户未开通银企接口，%s 为银行账号（逗号分隔） */
    public String getNotSetBankintErface() {
        return ResManager.loadKDString("银行账户%s未开通银企接口。", "BeiBizResource_3", "tmc-bei-common");
    }

    /** 所选行没有交易明细 */
    public String getNoDetails() {
        return ResManager.loadKDString("该账户当日没有交易明细。", "BeiBizResource_4", "tmc-bei-common");
    }
}
