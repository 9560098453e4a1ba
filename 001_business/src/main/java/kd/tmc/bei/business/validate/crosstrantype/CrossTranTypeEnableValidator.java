/*
 * Blocks the enable operation for any record whose enable flag is already true, adding one error
 * message for each such record.
 */
package kd.tmc.bei.business.validate.crosstrantype;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * <p>跨行交易类型启用校验器类</p>
 * <p>业务描述:跨行交易类型-启用,已启用的数据不能再次启用</p>
 */
public class CrossTranTypeEnableValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("enable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A record whose enable is false passes with no message.
            if (dataEntity.getDataEntity().getBoolean("enable")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据已启用，不能再次启用", "CrossTranTypeEnableValidator_0", "tmc-bei-business", new Object[0]));
            }
        }
    }
}
