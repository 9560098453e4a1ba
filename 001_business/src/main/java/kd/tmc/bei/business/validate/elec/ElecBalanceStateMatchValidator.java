/*
 * Checks each statement-match record for a bank type, a period and a statement number before
 * matching goes ahead. getSelector names these three fields so that they are loaded, and validate
 * then reads them from each entity. Each missing field adds its own error to that entity, so one
 * record can collect up to three messages. Validation does not stop at a failure; it carries on
 * over the remaining records.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 对账单匹配，参数校验
 */
public class ElecBalanceStateMatchValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        //银行类别
        lst.add("banktype");
        //期间
        lst.add("period");
        //对账单号
        lst.add("stateno");
        return lst;
    }

    /**
     * An empty dataEntity array produces no messages. Any value that EmptyUtil.isEmpty treats as
     * empty is reported, so what counts as missing is decided by that helper.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity data : dataEntity){
            DynamicObject elecBalanceBill = data.getDataEntity();
            //银行类别
            if(EmptyUtil.isEmpty(elecBalanceBill.get("banktype"))){
                this.addErrorMessage(data, ResManager.loadKDString("银行类别为空。", "ElecBalanceStateMatchValidator_0","tmc-bei-business",new Object[0]));
            }
            //期间
            if(EmptyUtil.isEmpty(elecBalanceBill.get("period"))){
                this.addErrorMessage(data, ResManager.loadKDString("期间为空。", "ElecBalanceStateMatchValidator_1","tmc-bei-business",new Object[0]));
            }
            //对账单号
            if(EmptyUtil.isEmpty(elecBalanceBill.get("stateno"))){
                this.addErrorMessage(data, ResManager.loadKDString("对账单号为空。", "ElecBalanceStateMatchValidator_2","tmc-bei-business",new Object[0]));
            }
        }
    }
}
