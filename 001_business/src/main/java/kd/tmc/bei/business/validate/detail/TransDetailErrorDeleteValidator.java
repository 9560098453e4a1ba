/*
 * Before transaction detail error entries are deleted, checks that each row is still untouched by
 * later processing. The row must not be downloaded to a statement or journal, matched to an
 * e-receipt or given a claim notice. It must not be transferred down or up, withheld or received.
 * It must be pending recording and carry error type "D". Every condition goes through
 * processValidate and is tested on its own, so one row can collect up to ten messages.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>交易明细差错信息删除校验器类</p>
 * <p>业务描述:交易明细-差错处理-删除,删除前校验业务</p>
 */
public class TransDetailErrorDeleteValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds every field that the ten checks in validate read.
        List<String> selector = super.getSelector();
        selector.add("isdowntobankstate");
        selector.add("isdownbankjournal");
        selector.add("receredtype");
        selector.add("ismatchereceipt");
        selector.add("claimnoticebillno");
        selector.add("istransdown");
        selector.add("istransup");
        selector.add("isbankwithholding");
        selector.add("isreced");
        selector.add("errortype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendDetailDatas) throws KDBizException {
        for (ExtendedDataEntity extendDetailData : extendDetailDatas) {
            // 已经下载到银行对账单不为否
            processValidate(extendDetailData, t -> !t.getBoolean("isdowntobankstate"), ResManager.loadKDString("已经下载到银行对账单不为否", "TransDetailErrorDeleteValidator_0", "tmc-bei-business", new Object[0]));
            // 已下载银行日记账不为否
            processValidate(extendDetailData, t -> !t.getBoolean("isdownbankjournal"), ResManager.loadKDString("已下载银行日记账不为否", "TransDetailErrorDeleteValidator_1", "tmc-bei-business", new Object[0]));
            // 入账状态不为待入账
            processValidate(extendDetailData, t -> ReceredtypeEnum.Pending.getValue().equals(t.getString("receredtype")), ResManager.loadKDString("入账状态不为待入账", "TransDetailErrorDeleteValidator_2", "tmc-bei-business", new Object[0]));
            // 跟电子回单匹配不为否
            processValidate(extendDetailData, t -> !t.getBoolean("ismatchereceipt"), ResManager.loadKDString("跟电子回单匹配不为否", "TransDetailErrorDeleteValidator_3", "tmc-bei-business", new Object[0]));
            // 收款认领通知不为空
            processValidate(extendDetailData, t -> StringUtils.isBlank(t.getString("claimnoticebillno")), ResManager.loadKDString("收款认领通知不为空", "TransDetailErrorDeleteValidator_4", "tmc-bei-business", new Object[0]));
            // 银行下拨不为否
            processValidate(extendDetailData, t -> !t.getBoolean("istransdown"), ResManager.loadKDString("银行下拨不为否", "TransDetailErrorDeleteValidator_5", "tmc-bei-business", new Object[0]));
            // 银行上划不为否
            processValidate(extendDetailData, t -> !t.getBoolean("istransup"), ResManager.loadKDString("银行上划不为否", "TransDetailErrorDeleteValidator_6", "tmc-bei-business", new Object[0]));
            // 银行代扣不为否
            processValidate(extendDetailData, t -> !t.getBoolean("isbankwithholding"), ResManager.loadKDString("银行代扣不为否", "TransDetailErrorDeleteValidator_7", "tmc-bei-business", new Object[0]));
            // 是否接收不为否
            processValidate(extendDetailData, t -> !t.getBoolean("isreced"), ResManager.loadKDString("是否接收不为否", "TransDetailErrorDeleteValidator_8", "tmc-bei-business", new Object[0]));
            // 异常标识不为删除异常
            processValidate(extendDetailData, t -> "D".equals(t.getString("errortype")), ResManager.loadKDString("异常标识不为删除异常", "TransDetailErrorDeleteValidator_9", "tmc-bei-business", new Object[0]));
        }
    }

    /**
     * 删除校验：不满足条件时添加错误提示
     */
    private void processValidate(ExtendedDataEntity extendDetailData, Predicate<DynamicObject> predicate, String tip) {
        DynamicObject dataEntity = extendDetailData.getDataEntity();
        // Each predicate describes the allowed state. A false result adds the tip but does not
        // stop the later checks, so all failing conditions are reported together.
        if (!predicate.test(dataEntity)) {
            addErrorMessage(extendDetailData, tip);
        }
    }
}
