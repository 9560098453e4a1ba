/*
 * Blocks cancelling the match of an electronic receipt unless the receipt has matched transaction
 * details and none of those details was generated from receipt data. getSelector loads the receipt
 * number, data source, match flag and the matchdetailentry rows with their e_transdetailid.
 * validate collects the ids from those rows, loads the matching bei_transdetail records by id, and
 * compares each record's datasource with DataSourceEnum.RECEIPTGEN. Errors are added per receipt,
 * and the loop never stops early.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 电子回单取消匹配校验器
 */
public class ElectReceiptCancelMatchValidate extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>();
        //电子回单编号【billno】
        lst.add("billno");
        //数据来源【datasource】
        lst.add("datasource");
        //是否匹配
        lst.add("ismatch");
        //交易明细
        lst.add("transdetailid");
        //交易明细
        lst.add("matchdetailentry");
        //交易明细
        lst.add("matchdetailentry.e_transdetailid");
        return lst;
    }

    /**
     * 1.已绑定银行交易明细的电子回单，才可以取消匹配
     * 2.按照回单数据生成的交易明细，无法取消匹配
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : dataEntity){
            //电子回单DO
            DynamicObject electReceiptDO = extendedDataEntity.getDataEntity();
            //交易明细若是未有
            DynamicObjectCollection matchdetailentry = electReceiptDO.getDynamicObjectCollection("matchdetailentry");
            // An empty entry adds an error but does not skip the record. The query below then runs
            // with an empty id list, and if it loads nothing, the same message key _0 is added
            // again, so one receipt can receive the message twice.
            if (matchdetailentry.size() == 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，电子回单尚未匹配交易明细，无法取消匹配", "ElectReceiptCancelMatchValidate_0", "tmc-bei-business", new Object[0]));
            }
            //交易明细id集合
            List<Long> e_transdetailid = matchdetailentry.stream().map(e -> e.getLong("e_transdetailid")).collect(Collectors.toList());
            //交易明细过滤条件
            QFilter tFilter = new QFilter("id", "in", e_transdetailid.toArray());
            //查询交易明细
            DynamicObject[] transDetailDOs = BusinessDataServiceHelper.load(
                    "bei_transdetail",
                    "id,datasource",
                    new QFilter[] {tFilter});
            //交易明细若是未有
            if(ObjectUtils.isEmpty(transDetailDOs)){
                // Reached only when none of the ids load. If just some of them load, no error is
                // added here.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，电子回单尚未匹配交易明细，无法取消匹配", "ElectReceiptCancelMatchValidate_0", "tmc-bei-business", new Object[0]));
            }
            if (!ObjectUtils.isEmpty(transDetailDOs)) {
                //按照回单数据生成的交易明细
                Set<DynamicObject> receiptGenDetails = Arrays.stream(transDetailDOs).filter(e -> StringUtils.isNotBlank(e.get("datasource")) && DataSourceEnum.RECEIPTGEN.getValue().equals(e.get("datasource"))).collect(Collectors.toSet());
                //判断集合是否为空
                if (!EmptyUtil.isEmpty(receiptGenDetails)){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，该电子回单所匹配的交易明细存在按照回单数据生成的，无法取消匹配", "ElectReceiptCancelMatchValidate_1", "tmc-bei-business", new Object[0]));
                }
            }
        }
    }
}
