/*
 * Rejects cancelling the match of selected transaction details unless each one is already
 * accounted and was either smart-matched or accounted through the BEIPAY way. getSelector lists
 * the fields that the checks read. validate throws at once when nothing is selected. Otherwise it
 * adds up to two errors per detail and keeps looping.
 */
package kd.tmc.bei.business.validate.recpaydetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecPayCancelMatchOpValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> lst = new ArrayList<>();
        //入账状态【receredtype】
        lst.add("receredtype");
        //交易明细编号【billno】
        lst.add("billno");
        //是否自动匹配【smartmatch】
        lst.add("smartmatch");
        //交易明细编号【billno】
        lst.add("billno");
        //数据来源【datasource】
        lst.add("datasource");
        //入账方式【receredway】
        lst.add("receredway");

        return lst;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // An empty selection aborts the whole operation with an exception instead of a per-row
        // message, because there is no entity to attach a message to.
        if (EmptyUtil.isEmpty(dataEntity)) {
            //请选择数据行。
            throw new KDBizException(ResManager.loadKDString(
                    "请选择数据行",
                    "RecPayCancelMatchOpValidator_0",
                    "tmc-bei-business",
                    new Object[0]));
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            //交易明细
            DynamicObject detailDO = extendedDataEntity.getDataEntity();
            //入账状态，需为已入账
            String receredType = detailDO.getString("receredtype");
            // Any receredtype other than the ACCOUNTED value fails, including null. The constant
            // is the receiver of equals, so a null field does not throw.
            if (!ReceredtypeEnum.ACCOUNTED.getValue().equals(receredType)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        String.format("交易明细（编号：%s）不是已入账状态,不能取消匹配。", detailDO.getString("billno")),
                        "RecPayCancelMatchOpValidator_1",
                        "tmc-bei-business",
                        new Object[0]));
            }
            //是否自动匹配
            String smartmatch = detailDO.getString("smartmatch");
            //入账方式
            String receredway = detailDO.getString("receredway");
            // The error fires only when both tests fail: a detail passes if smartmatch equals
            // SMARTMATCH or if receredway equals BEIPAY ignoring case. For example, smartmatch
            // null with receredway equal to BEIPAY in lower case passes, while smartmatch null
            // with receredway null fails.
            if (!MatchStatusEnum.SMARTMATCH.getValue().equals(smartmatch) && !ReceredWayEnum.BEIPAY.getValue().equalsIgnoreCase(receredway)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        String.format("交易明细（编号：%s）不是已自动匹配记录。只有自动匹配的记录，才能取消匹配。", detailDO.getString("billno")),
                        "RecPayCancelMatchOpValidator_2",
                        "tmc-bei-business",
                        new Object[0]));
            }
        }
    }
}
