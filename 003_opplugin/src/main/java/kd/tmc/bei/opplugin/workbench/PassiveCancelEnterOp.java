/*
 * Reverses the posting of passive payment flows on the bei_intelpay entity. It asks for the extra
 * fields the later steps read, adds a validator bound to that entity, repairs related-bill entries
 * inside the transaction through a helper shared with RecCancelEnterOp, and after the transaction
 * builds reversal requests: one per related entry, or one per flow that has none. All requests go
 * in a single batch to a remote auto-match service.
 */
package kd.tmc.bei.opplugin.workbench;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.validate.workbench.PassiveCancelEnterValidator;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * @describe :被动付款取消入账
 */
public class PassiveCancelEnterOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without these keys the data entities arrive lacking fields read later, such as billno,
        // currency, bankcheckflag and debitamount, plus the keys the auto-match helper lists for
        // itself.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("receredtype");
        fieldKeys.add("receredway");
        fieldKeys.add("recedbilltype");
        fieldKeys.add("recedbillnumber");
        fieldKeys.add("datasource");
        fieldKeys.add("company");
        fieldKeys.add("currency");
        fieldKeys.add("bankcheckflag");
        fieldKeys.add("debitamount");
        fieldKeys.add("recedbillentryid");
        fieldKeys.addAll(AutoMatchHelper.getMatchFieldKeys());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        PassiveCancelEnterValidator validator = new PassiveCancelEnterValidator();
        // Binding the validator to bei_intelpay makes it check rows of that entity.
        validator.setEntityKey("bei_intelpay");
        e.addValidator(validator);
    }

    /**
     * 补登没有关联分录的流水的付款单关联分录
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Reuses the static helper of RecCancelEnterOp, passing debitamount as the name of the
        // amount field so the same code serves this payment-side operation.
        RecCancelEnterOp.updataRecedBillEntry(e.getDataEntities(), "debitamount");
    }

    /**
     * 事务后撤销入账：每条关联分录一行，没有关联分录的流水只撤销流水本身
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] infos = e.getDataEntities();
        // Business dates keyed first by related bill type and then by bill id; a type or id absent
        // from the map gives a null date in the request.
        Map<String, Map<Long, Date>> bizDateMap = AutoMatchServiceHelper.getBizDate(infos);
        // Sized for one request per flow, which is the exact count when no flow has related
        // entries.
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(infos.length);
        for (DynamicObject transDetail : infos) {
            // Each related entry yields one request with the entry's bill type, number, bill and
            // entry ids, amount type and amount, plus the flow's number, id, currency and check
            // flag.
            for (DynamicObject item : transDetail.getDynamicObjectCollection("recedbillentry")) {
                Map<Long, Date> billDates = bizDateMap.get(item.getString("e_recedbilltype"));
                tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelpay", transDetail.getString("billno"),
                        transDetail.getLong("id"), item.getString("e_recedbilltype"), item.getString("e_recedbillnumber"),
                        item.getLong("e_recedbillid"), item.getLong("e_recedbillentryid"), transDetail.getLong("currency.id"),
                        item.getString("e_amttype"), item.getBigDecimal("e_amount"), transDetail.getString("bankcheckflag"),
                        billDates == null ? null : billDates.get(item.getLong("e_recedbillid"))));
            }
            // A flow with no related entries still gets one request, built from the flow's own
            // bill type and number, zero bill and entry ids, no amount type, its debitamount as
            // the amount and no business date. Example: two flows, one with three entries and one
            // with none, give four requests.
            if (transDetail.getDynamicObjectCollection("recedbillentry").isEmpty()) {
                tAutoMatchInfoList.add(new AutoMatchInfoParam("bei_intelpay", transDetail.getString("billno"),
                        transDetail.getLong("id"), transDetail.getString("recedbilltype"), transDetail.getString("recedbillnumber"),
                        0L, 0L, transDetail.getLong("currency.id"), null, transDetail.getBigDecimal("debitamount"),
                        transDetail.getString("bankcheckflag"), null));
            }
        }
        // All requests go in one call to the excute method of AutoMatchHelperService in the tmc
        // cloud's bei app; the other four arguments are passed as null or false.
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService",
                "excute", new Object[]{tAutoMatchInfoList, null, null, false, null});
    }
}
