/*
 * Runs the cancel-match operation for receipt/payment details. getSelector names the fields loaded
 * onto each detail. afterProcess turns every row of each detail's recedbillentry collection into
 * an AutoMatchInfoParam, attaching the business date of the linked bill. It then hands the whole
 * list to the AutoMatchHelperService business service in a single call.
 */
package kd.tmc.bei.business.opservice.recpaydetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 收付明细-取消匹配操作服务类
 */
public class RecPayCancelMatchOpService extends AbstractTmcBizOppService {
    private final static Log logger = LogFactory.getLog(RecPayCancelMatchOpService.class);

    @Override
    public List<String> getSelector() {
        // Lists the fields loaded onto the detail entities before the operation runs; the shared
        // match field keys from AutoMatchHelper are appended after the fixed list.
        List<String> lst = new ArrayList<>(10);
        lst.add("receredtype");
        lst.add("billno");
        lst.add("smartmatch");
        lst.add("oppunit");
        lst.add("description");
        lst.add("creditamount");
        lst.add("debitamount");
        lst.add("recedbillnumber");
        lst.add("autorecorpay");
        lst.add("receredtype");
        lst.add("company");
        lst.add("recedbilltype");
        lst.add("receredway");
        lst.add("rulename");
        lst.add("bankcheckflag");
        lst.add("ishandlink");
        lst.add("recedbillentryid");
        lst.add("currency");// 账户币种
        lst.addAll(AutoMatchHelper.getMatchFieldKeys());
        return lst;
    }

    public void process(DynamicObject[] detailDynArr) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);

        // Bill dates are fetched once for all details up front, keyed first by bill type and then
        // by bill id, so the loop below does map lookups instead of a query per entry.
        Map<String/*单据类型*/, Map<Long/*单据id*/, Date/*业务日期*/>> bizDateMap = AutoMatchServiceHelper.getBizDate(dataEntities);
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(dataEntities.length);
        //遍历交易明细更新对应字段值
        for (DynamicObject transDetail : dataEntities) {
            transDetail.getDynamicObjectCollection("recedbillentry").forEach(item -> {
                // Stays null when the entry's bill type has no map entry, and also when the type
                // is present but its inner map holds no date for this bill id.
                Date traceDate = null;
                if (bizDateMap.containsKey(item.getString("e_recedbilltype"))) {
                    traceDate = bizDateMap.get(item.getString("e_recedbilltype")).get(item.getLong("e_recedbillid"));
                }
                tAutoMatchInfoList.add(new AutoMatchInfoParam(
                        transDetail.getDataEntityType().getName(),
                        transDetail.getString("billno"),
                        transDetail.getLong("id"),
                        item.getString("e_recedbilltype"),
                        item.getString("e_recedbillnumber"),
                        item.getLong("e_recedbillid"),
                        item.getLong("e_recedbillentryid"),
                        transDetail.getLong("currency.id"),
                        item.getString("e_amttype"),
                        item.getBigDecimal("e_amount"),
                        transDetail.getString("bankcheckflag"),
                        traceDate));
            });
        }
        // 将明细实体的自动匹配、匹配关系、待选匹配的信息还原
        logger.info("遍历交易明细更新对应字段值结束");
        // All entries of all details go into one remote call, with the remaining arguments passed
        // as null and false; an empty dataEntities array still sends an empty list.
        DispatchServiceHelper.invokeBizService("tmc", "bei",
                "AutoMatchHelperService", "excute", new Object[]{tAutoMatchInfoList, null, null, false, null});
    }
}
