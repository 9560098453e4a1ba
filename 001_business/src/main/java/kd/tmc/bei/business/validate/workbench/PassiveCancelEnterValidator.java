/*
 * Decides whether passive-payment transaction details may have their accounting cancelled.
 * validate first runs three batch queries for the whole selection, each limited to bills whose
 * billstatus is not SAVE. Transfer bills (fca_transdownbill) and payment bills (cas_paybill) are
 * linked by sourcebillid or, for HANDMERGE rows, by recedbillnumber. Receipt bills (cas_recbill)
 * are found by the numbers from AutoMatchHelper.getRecedBillNumber. The loop then adds errors to
 * each detail for internal-finance data without the ifm001 parameter, a Pending status, a CLAIM,
 * BEIPAY or AUTOMATCH way, and any linked bill found by those queries.
 */
package kd.tmc.bei.business.validate.workbench;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * @Description 被动付款取消入账的校验器
 */
public class PassiveCancelEnterValidator extends AbstractValidator {
    /**
     * Records failures from reading the ifm001 app parameter; after logging, a failure is treated
     * as the parameter being off.
     */
    private static final Log logger = LogFactory.getLog(PassiveCancelEnterValidator.class);

    /**
     * Works on the dataEntities array held by AbstractValidator. The queries run once up front, so
     * the per-row loop only searches arrays in memory.
     */
    public void validate() {
        // 获取已选中的entities的id
        List<Object> collect = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toList());
        // 构造过滤条件
        QFilter sourcebillidFilter = new QFilter("sourcebillid", "in", collect);
        // Only bills that have left the SAVE status count, so a linked bill still in SAVE does not
        // block cancelling.
        QFilter billstatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        // 手工合并入账且收款单号不为空时，追加单号过滤条件
        Set<String> recedbillnumberSet = Arrays.stream(this.dataEntities).filter(o -> ReceredWayEnum.HANDMERGE.getValue().equals(o.getDataEntity().getString("receredway")))
                .map(o -> o.getDataEntity().getString("recedbillnumber")).filter(o -> BeiHelper.isNotEmpty(o)).collect(Collectors.toSet());
        // When no HANDMERGE row has a non-empty recedbillnumber, the filter stays on sourcebillid
        // alone. Otherwise it becomes sourcebillid in ids OR billno in numbers, and the billstatus
        // filter is ANDed on at load time.
        if (BeiHelper.isNotEmpty(recedbillnumberSet) && recedbillnumberSet.size() > 0) {
            sourcebillidFilter = sourcebillidFilter.or(new QFilter("billno", "in", recedbillnumberSet));
        }
        // 获取划拨单是否存在
        DynamicObject[] businessBillsFca = BusinessDataServiceHelper.load(
                "fca_transdownbill",
                "id,billno,billstatus,sourcebillid",
                new QFilter[]{sourcebillidFilter, billstatusFilter});
        // 获取付款单是否存在
        DynamicObject[] businessBills = BusinessDataServiceHelper.load(
                "cas_paybill",
                "id,billno,billstatus,org,bankcheckflag,sourcebillid,ishandlink",
                new QFilter[]{sourcebillidFilter, billstatusFilter});
        // 获取收款单是否存在
        List<String> recedBillNumber = AutoMatchHelper.getRecedBillNumber(Arrays.stream(dataEntities).map(o -> o.getDataEntity()).toArray(DynamicObject[]::new));
        // Receipt bills are matched by billno only, not by sourcebillid, and the shared billstatus
        // filter still applies.
        DynamicObject[] businessBillR = BusinessDataServiceHelper.load(
                "cas_recbill",
                "id,billno,billstatus",
                new QFilter[]{new QFilter("billno", "in", recedBillNumber), billstatusFilter});

        // 遍历所有行
        for (ExtendedDataEntity data : dataEntities) {
            // 交易明细
            DynamicObject detailData = data.getDataEntity();
            // 入账状态
            String receredtype = detailData.getString("receredtype");
            // 【数据来源】
            String dataSource = detailData.getString("datasource");
            // 【补录指令时是否支持内部金融交易明细取消入账】
            String appId = AppMetadataCache.getAppInfo("ifm").getId();
            DynamicObject company = detailData.getDynamicObject("company");
            boolean isSupCancelEntry = false;
            // If the lookup throws, isSupCancelEntry stays false. This covers a null company and a
            // null or non-Boolean value, which fails in the cast or the unboxing.
            try {
                isSupCancelEntry = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", company.getLong("id"), "ifm001");
            } catch (Exception e) {
                logger.error(e);
            }

            // 如果数据来源为内部金融而且补录指令时是否支持内部金融交易明细取消入账没打钩,提示
            if (DataSourceEnum.FROMIFM.getValue().equals(dataSource) && !isSupCancelEntry) {
                String msg = ResManager.loadKDString(
                        "交易明细数据来源为内部金融时，不允许取消入账",
                        "PassiveCancelEnterValidator_0",
                        "tmc-bei-business",
                        new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            // 待处理
            if (ReceredtypeEnum.Pending.getValue().equals(receredtype)) {
                String msg = ResManager.loadKDString(
                        "只有“已入账”状态的交易明细才能进行取消入账。",
                        "RecWorkbenchList_8",
                        "tmc-bei-formplugin",
                        new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            }
            // 入账方式
            String receredway = detailData.getString("receredway");
            // Rows with receredway CLAIM, BEIPAY or AUTOMATCH are rejected whatever their status.
            // The checks run independently of each other, so one row can collect several messages.
            if (ReceredWayEnum.CLAIM.getValue().equals(receredway) ||
                    ReceredWayEnum.BEIPAY.getValue().equals(receredway) ||
                    ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
                // 交易明细编号
                String billno = detailData.getString("billno");
                String format = String.format(ResManager.loadKDString("操作失败！交易明细（编号：%s）不是经入账操作的记录。只有通过“按规则入账”或“手工入账”或“确认已入账”操作成功的交易明细，才能取消入账。", "RecWorkbenchList_9", "tmc-bei-formplugin", new Object[0]), billno);
                this.addMessage(data, format, ErrorLevel.Error);
            }
            // 交易明细编号
            String billno = detailData.getString("billno");
            // The numbers are recomputed for this row alone, so a bill is tied to the row it
            // belongs to and not to any row of the selection.
            List<String> recedBillNumbers = AutoMatchHelper.getRecedBillNumber(new DynamicObject[]{detailData});
            // 匹配到收款单
            boolean result = Arrays.stream(
                            businessBillR)
                    .anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
            if (result) {
                String format = String.format(ResManager.loadKDString("操作失败！交易明细（编号：%s）生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。", "PassivePayWorkbenchList_55", "tmc-bei-formplugin", new Object[0]), billno);
                this.addMessage(data, format, ErrorLevel.Error);
            }
            // Payment bills match when their sourcebillid equals this detail's id, compared as
            // strings, or when their billno is among this row's numbers.
            result = Arrays.stream(
                            businessBills)
                    .anyMatch(businessBill -> detailData.getString("id").equals(businessBill.getString("sourcebillid")) ||
                            recedBillNumbers.contains(businessBill.getString("billno")));
            if (result) {
                String format = String.format(ResManager.loadKDString("操作失败！交易明细（编号：%s）生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。", "PassivePayWorkbenchList_5", "tmc-bei-formplugin", new Object[0]), billno);
                this.addMessage(data, format, ErrorLevel.Error);
            }
            // Applies the same test to transfer bills, so a row linked to both a payment bill and
            // a transfer bill receives two messages.
            result = Arrays.stream(
                            businessBillsFca)
                    .anyMatch(businessBill -> detailData.getString("id").equals(businessBill.getString("sourcebillid")) ||
                            recedBillNumbers.contains(businessBill.getString("billno")));
            if (result) {
                String format = String.format(ResManager.loadKDString("操作失败！交易明细（编号：%s）生成的划拨单不是暂存状态，不能取消入账，请先对划拨单进行处理。", "RecCancelEnterValidator_20", "tmc-bei-formplugin", new Object[0]), billno);
                this.addMessage(data, format, ErrorLevel.Error);
            }

        }
    }
}
