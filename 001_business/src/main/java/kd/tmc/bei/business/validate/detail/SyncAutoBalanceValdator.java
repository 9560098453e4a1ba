/*
 * Checks each balance-regeneration request: at least one company must be chosen, both dates must
 * be set, and the start may not be after the end. Bank accounts are not checked, because an empty
 * account selection is allowed.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 账户余额补生成校验：公司、开始日期、结束日期必填，开始日期不能晚于结束日期
 */
public class SyncAutoBalanceValdator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("company");
        selector.add("startdate");
        selector.add("enddate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if (data.getDynamicObjectCollection("company").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择公司。", "SyncAutoBalanceValdator_0", "tmc-bei-business", new Object[0]));
            }
            Date startDate = data.getDate("startdate");
            Date endDate = data.getDate("enddate");
            // The order check runs only when both dates exist. Equal dates pass because after is
            // strict, so a one-day range is valid. A single record can get both the company error
            // and a date error.
            if (startDate == null || endDate == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写开始日期和结束日期。", "SyncAutoBalanceValdator_1", "tmc-bei-business", new Object[0]));
            } else if (startDate.after(endDate)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("开始日期不能晚于结束日期。", "SyncAutoBalanceValdator_2", "tmc-bei-business", new Object[0]));
            }
        }
    }
}
