/*
 * Reverses the booking of claimed receipt records of entity bei_intelrec and restores their
 * smart-match data. Before the transaction, records that have no association entries but do carry
 * a receivable type and bill number get one entry added. The bill id for that entry is found by
 * bill number, and the records are then saved. After the transaction, one match parameter is built
 * for each association entry, plus a fallback one for records that still have no entry and no bill
 * number. The whole list is sent to the remote AutoMatchHelperService in one call. Because the
 * before-transaction step runs first, entries it adds are included in that list.
 */
package kd.tmc.bei.opplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.validate.workbench.RecCancelEnterValidator;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * @describe :认领清单撤销入账
 */
public class RecCancelEnterOp extends AbstractOperationServicePlugIn {

    /**
     * Static so the static helper updataRecedBillEntry can log lookup failures.
     */
    private static Log logger = LogFactory.getLog(RecCancelEnterOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields are added here so they are loaded on the data entities; the later getString,
        // getLong and getBigDecimal reads on these keys depend on it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("claimnoticebillno");
        fieldKeys.add("receredtype");// 认领类型
        fieldKeys.add("smartmatch");// 是否智能匹配
        fieldKeys.add("billno");
        fieldKeys.add("recedbillnumber");
        fieldKeys.add("claimnoticebillno");
        fieldKeys.add("accountbank");
        fieldKeys.add("currency");
        fieldKeys.add("bankcheckflag");
        fieldKeys.add("bizdate");
        fieldKeys.add("rulename"); //智能匹配规则
        fieldKeys.add("ishandlink"); //手动关联
        fieldKeys.add("recedbilltype"); //应收类型
        fieldKeys.add("receredway");  // 认领方式
        fieldKeys.add("isreced"); //是否认领
        fieldKeys.add("oppunit");
        fieldKeys.add("accountbank"); //银行账号
        fieldKeys.add("company"); //财务组织
        fieldKeys.add("datasource"); //数据层来源
        fieldKeys.add("recedbillentryid"); //应收关联记录ID
        fieldKeys.add("debitamount");  // 借方、收款金额
        fieldKeys.add("creditamount");  // 贷方、付款金额
        // Appends the match-related field keys supplied by AutoMatchHelper to the same list.
        fieldKeys.addAll(AutoMatchHelper.getMatchFieldKeys());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is bound to bei_intelrec and runs before the transaction events below.
        RecCancelEnterValidator validator = new RecCancelEnterValidator();
        validator.setEntityKey("bei_intelrec");
        e.addValidator(validator);
    }

    /**
     * 执行事务前事件
     * @param e 事件对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Receipt records use creditamount as the amount of any entry added in this step.
        DynamicObject[] infos = e.getDataEntities();
        //补登没有关联分录的流水的应收单关联分录
        updataRecedBillEntry(infos, "creditamount");
    }

    /**
     * 事务后恢复智能匹配数据
     * @param e 事件对象
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] infos = e.getDataEntities();
        // The lookup is keyed by entry bill type, then by bill id, and yields a date.
        Map<String, Map<Long, Date>>  bizDateMap = AutoMatchServiceHelper.getBizDate(infos);
        //恢复智能匹配数据
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(0);
        // Adds one parameter for every association entry of every record.
        Arrays.stream(infos).forEach(transDetail -> {
            transDetail.getDynamicObjectCollection("recedbillentry").forEach(item->{
                Date traceDate = null;
                // When the bill type is absent, or the inner map lacks the bill id, the trace date
                // stays null.
                if(bizDateMap.containsKey(item.getString("e_recedbilltype"))){
                    traceDate = bizDateMap.get(item.getString("e_recedbilltype")).get(item.getLong("e_recedbillid"));
                }
                tAutoMatchInfoList.add(new AutoMatchInfoParam(
                        "bei_intelrec",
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
            // A record with no entries and a null or blank bill number still gets one parameter.
            // Its values come from the record's header fields instead of an entry.
            if(transDetail.getDynamicObjectCollection("recedbillentry").size() < 1
                    && ((transDetail.getString("recedbillnumber") == null)
                    || (transDetail.getString("recedbillnumber").trim().length() < 1))){
                // For this fallback row the bill id is 0L and the amount type and trace date are
                // null.
                tAutoMatchInfoList.add(new AutoMatchInfoParam(
                        "bei_intelrec",
                        transDetail.getString("billno"),
                        transDetail.getLong("id"),
                        transDetail.getString("recedbilltype"),
                        transDetail.getString("recedbillnumber"),
                        0L,
                        transDetail.getLong("recedbillentryid"),
                        transDetail.getLong("currency.id"),
                        null,
                        transDetail.getBigDecimal("creditamount"),
                        transDetail.getString("bankcheckflag"),
                        null));
            }
        });
        // Called once with the full list, even when the list is empty; the remaining four
        // arguments are passed as null, null, false and null.
        DispatchServiceHelper.invokeBizService("tmc","bei","AutoMatchHelperService",
                "excute",new Object[]{tAutoMatchInfoList, null, null, false, null});
    }

    /**
     * 为没有关联分录但记录了应收类型和单据编号的流水补登关联分录并保存
     * @param dataEntities 流水数据
     * @param amountField 补登分录的金额字段（收款 creditamount，付款 debitamount）
     */
    static void updataRecedBillEntry(DynamicObject[] dataEntities, String amountField) {
        //智能匹配(没有关联应收单) 的依据
        final Map<String, Set<String>> recedbilltypeMap = Arrays.stream(dataEntities)
                .filter(transDetail -> transDetail.getDynamicObjectCollection("recedbillentry").size() < 1)
                .filter(o -> ((o.getString("recedbilltype") != null)
                        && (o.getString("recedbilltype").trim().length() > 0))
                        && ((o.getString("recedbillnumber") != null)
                        && (o.getString("recedbillnumber").trim().length() > 0)))
                .collect(Collectors.groupingBy(
                        k -> k.getString("recedbilltype"),
                        Collectors.mapping(o -> o.getString("recedbillnumber"),
                                Collectors.toSet())));
        // key:应收类型 + v: key:单据编号 + value ：单据id
        Map<String, Map<String, Long>> tRecedBillsMap = new HashMap<>(recedbilltypeMap.size());
        // Runs one load per receivable type, using that type as the entity name and querying all
        // of its bill numbers together. For example, {X: {A001, A002}} becomes a single load of X
        // filtered by billno in (A001, A002).
        for (Map.Entry<String, Set<String>> tRecedBillsEntry : recedbilltypeMap.entrySet()) {
            try {
                DynamicObject[] bills = BusinessDataServiceHelper.load(tRecedBillsEntry.getKey(),
                        "id,billno", new QFilter("billno",
                                "in", tRecedBillsEntry.getValue()).toArray());
                // Maps bill number to id, for example {X: {A001: 123}}. If two loaded bills share
                // a bill number, toMap throws, and that type is handled by the catch below.
                tRecedBillsMap.put(tRecedBillsEntry.getKey(), Arrays.stream(bills).collect(Collectors.toMap(k -> k.getString("billno"), v->v.getLong("id"))));
            } catch (Exception ex) {
                // A failed type is logged and left out of the map, so its records get no entry and
                // the remaining types still proceed.
                logger.info("获取数据异常：元数据（" + tRecedBillsEntry.getKey()
                        + "）错误信息：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }
        // When no type loaded successfully, nothing is added and nothing is saved.
        if (tRecedBillsMap.size() > 0) {
            //没有关联分录的流水，按应收类型和单据编号补登关联分录
            Arrays.stream(dataEntities)
                    .filter(transDetail -> transDetail.getDynamicObjectCollection("recedbillentry").size() < 1)
                    .forEach(transDetail -> {
                                String recedbilltype = transDetail.getString("recedbilltype");
                                String recedbillnumber = transDetail.getString("recedbillnumber");
                                // A record is updated only when both its type and its number were
                                // found. Numbers with no matching bill leave the record unchanged.
                                if (tRecedBillsMap.containsKey(recedbilltype)) {
                                    if (tRecedBillsMap.get(recedbilltype).containsKey(recedbillnumber)) {
                                        // Adds an entry built from the looked-up id, the record's
                                        // own recedbillentryid, and the amount read from the
                                        // caller-chosen field. For example, type X with number
                                        // A001 gets bill id 123.
                                        AutoMatchHelper.setRecedBillEntry(
                                                transDetail,
                                                transDetail.getString("recedbilltype"),
                                                transDetail.getString("recedbillnumber"),
                                                tRecedBillsMap.get(recedbilltype).get(recedbillnumber),
                                                transDetail.getLong("recedbillentryid"),
                                                null,
                                                transDetail.getBigDecimal(amountField));
                                    }
                                }
                            }
                    );
            // Saves every passed record, including records that received no entry.
            SaveServiceHelper.save(dataEntities);
        }
    }
}
