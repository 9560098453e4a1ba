/*
 * Keeps dependent data consistent after transaction details are deleted, using three steps inside
 * the operation transaction. beginOperationTransaction asks the tda service to re-summarize the
 * affected org and date pairs and passes the deleted bill numbers to delTransDetailData. It also
 * builds one company_account_currency_date key for each deleted detail. genAutoBalance uses those
 * keys to regenerate balances from the details that remain and to delete balances that have no
 * details left. dealElecReceipt then unlinks the deleted details from electronic receipts. The
 * fields added in onPreparePropertys are the ones these steps read from the deleted entities.
 */
package kd.tmc.bei.opplugin.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易明细删除后，清除电子回单与交易明细关联数据、重新生成账户余额
 */
public class TransDetailDeleteClearOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(TransDetailDeleteClearOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field listed here is read later from the deleted entities by
        // beginOperationTransaction, dealElecReceipt or the key building, so a new read needs a
        // matching entry.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("ismatchereceipt");
        fieldKeys.add("bankcheckflag");
        fieldKeys.add("bizdate");
        fieldKeys.add("company");
        fieldKeys.add("id");
        fieldKeys.add("accountbank");
        fieldKeys.add("currency");
        fieldKeys.add("billno");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Ids of the deleted details; genAutoBalance excludes them with a not in filter so none of
        // them is counted as a remaining detail.
        List<Long> idList = Arrays.stream(dynamicObjects).map(t -> t.getLong("id")).collect(Collectors.toList());
        // 公司-银行账号-币别-日期
        List<String> autoBalanceList = new ArrayList<>(16);
        // 更新交易汇总表：重新汇总交易明细
        try {
            List<Map<String, Object>> tdaParams = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject detail : dynamicObjects) {
                Map<String, Object> tdaParam = new HashMap<>(4);
                Long orgId = detail.getDynamicObject("company").getLong("id");
                long accountBankId = detail.getDynamicObject("accountbank").getLong("id");
                long currencyId = detail.getDynamicObject("currency").getLong("id");
                String bizDateStr = DateUtils.formatString(detail.getDate("bizdate"), "yyyy-MM-dd");
                tdaParam.put("orgId", orgId);
                tdaParam.put("bizdate", bizDateStr);
                tdaParams.add(tdaParam);

                // The key packs company, account, currency and the formatted bizdate, joined with
                // underscores. For example, company 101, account 202 and currency 1 give
                // 101_202_1_ followed by the yyyy-MM-dd date. genAutoBalance splits the key back
                // on the underscore, so this order must match. Several deleted details on the same
                // account, currency and day add the same key more than once.
                autoBalanceList.add(orgId + "_" + accountBankId + "_" + currencyId + "_" + bizDateStr);
            }
            // Both tda calls share one try block, so if batchSummary throws, delTransDetailData is
            // skipped. Any failure is only logged, and the deletion still goes on.
            DispatchServiceHelper.invokeBizService("tmc", "tda", "transDetailSummaryService",
                    "batchSummary", new Object[]{tdaParams});

            List<String> billNoList = Arrays.stream(dynamicObjects).map(t -> t.getString("billno")).collect(Collectors.toList());
            DispatchServiceHelper.invokeBizService("tmc", "tda", "bigAmountSummaryService",
                    "delTransDetailData", new Object[]{billNoList});
        } catch (Exception ex) {
            logger.error("交易明细删除调用tda微服务报错：" + ex);
        }
        // Runs after the try block with whatever keys were collected, so balances and receipts are
        // handled even when a tda call failed.
        genAutoBalance(idList, autoBalanceList);
        dealElecReceipt(dynamicObjects);
    }

    /**
     * Only details flagged as matched to a receipt and carrying a non-empty bankcheckflag are
     * unlinked. Their primary keys are cast to Long, and the e_transdetailid comparison below
     * relies on that type.
     */
    private void dealElecReceipt(DynamicObject[] dynamicObjects) {
        //移除电子回单中与已删除交易明细的匹配记录
        List<Long> pkIds = Arrays.stream(dynamicObjects).filter(o -> o.getBoolean("ismatchereceipt")
                && StringUtils.isNotEmpty(o.getString("bankcheckflag")))
                .map(r -> (Long) r.getPkValue()).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(pkIds)) {
            QFilter tQfilter = new QFilter("matchdetailentry.e_transdetailid", "in", pkIds);
            DynamicObject[] electReceiptDOs = BusinessDataServiceHelper.load("bei_elecreceipt",
                    "id,ismatch,matchdetailentry,matchdetailentry.id,matchdetailentry.e_transdetailid",
                    new QFilter[]{tQfilter});
            List<DynamicObject> updateElecs = new ArrayList<>(pkIds.size());
            for (DynamicObject receipt : electReceiptDOs) {
                DynamicObjectCollection matchdetailentry = receipt.getDynamicObjectCollection("matchdetailentry");
                // Removes only the entries that point at a deleted detail, so a receipt matched to
                // several details keeps its links to the others.
                matchdetailentry.removeIf(o -> pkIds.contains((Long) o.get("e_transdetailid")));
                // A receipt with no entries left is matched to nothing and gets ismatch 0; a
                // receipt that still has entries keeps its flag.
                if (matchdetailentry.size() == 0) {
                    updateElecs.add(receipt);
                }
            }
            updateElecs.forEach(p -> p.set("ismatch", 0));
            // Saving all loaded receipts persists the removed entries. The emptied receipts are
            // the same instances, so their ismatch value is already set here and is saved again on
            // the next line.
            SaveServiceHelper.save(electReceiptDOs);
            SaveServiceHelper.save(updateElecs.toArray(new DynamicObject[0]));
            logger.info("updateElecs的大小是：{}，updateElecs为：{}，electReceiptDOs的大小是：{}，electReceiptDOs为：{}",
                    updateElecs.size(), updateElecs.toString(), electReceiptDOs.length, electReceiptDOs.toString());
        }
    }

    /**
     * Rebuilds or removes balances for the keys of the deleted details. Example: keys A and B come
     * in, and remaining details exist only under A. autoCreateBalance then runs on those details
     * and deleteBalanceInfo receives just B. If no details remain, both keys go to
     * deleteBalanceInfo.
     */
    private void genAutoBalance(List<Long> idList, List<String> autoBalanceList) {
        if (EmptyUtil.isNoEmpty(autoBalanceList)) {
            // 查询剩余交易明细有相同导入数据汇编的数据
            QFilter idFilter = new QFilter("id", "not in", idList);
            QFilter transDetailFilter = new QFilter("datasource", "in",
                    new String[]{DataSourceEnum.IMPORT.getValue(), DataSourceEnum.RECEIPTGEN.getValue(),
                            DataSourceEnum.FROMIMG.getValue()});
            // The keys are joined with or into one group, which is then joined to the datasource
            // filter with and.
            QFilter keysFilter = null;
            int i = 0;
            for (String autoBalance : autoBalanceList) {
                // Parts 0 to 3 are company, account, currency and date, in the order written in
                // beginOperationTransaction. The yyyy-MM-dd date contains no underscore, so the
                // split gives four parts.
                String[] split = autoBalance.split("_");
                QFilter filter = new QFilter("company", "=", Long.parseLong(split[0]));
                filter.and("accountbank", "=", Long.parseLong(split[1]));
                filter.and("currency", "=", Long.parseLong(split[2]));
                filter.and("bizdate", "=", DateUtils.stringToDate(split[3], "yyyy-MM-dd"));
                if (i == 0){
                    keysFilter = filter;
                }else {
                    keysFilter.or(filter);
                }
                i++;
            }
            transDetailFilter.and(keysFilter);
            // The combined filter requires an id not among the deleted ones, a datasource that is
            // one of the three sources, and a match on at least one key.
            idFilter.and(transDetailFilter);

            String detailSelectField = "id,billno,company,currency,accountbank,bizdate,transbalance,biztime,sortno";
            DynamicObject[] transDetailColl = BusinessDataServiceHelper.load("bei_betransdetail_imp", detailSelectField, idFilter.toArray());
            if (EmptyUtil.isNoEmpty(transDetailColl)) {
                // Keys are rebuilt in the same format as in beginOperationTransaction so that
                // removeAll can match them as strings. A format difference would leave a key that
                // still has details in the list given to deleteBalanceInfo.
                List<String> remainingKeys = Arrays.stream(transDetailColl).map(s -> s.getDynamicObject("company").getLong("id") +
                        "_" + s.getDynamicObject("accountbank").getLong("id") +
                        "_" + s.getDynamicObject("currency").getLong("id") +
                        "_" + DateUtils.formatString(s.getDate("bizdate"), "yyyy-MM-dd")).collect(Collectors.toList());
                // 生成账户余额
                logger.info("删除触发：自动生成余额开始");
                // Balances are recomputed from the remaining detail objects of all affected keys
                // at once.
                SyncAutoBalanceHelper.autoCreateBalance(transDetailColl, null);
                logger.info("删除触发：自动生成余额结束");

                // removeAll drops every copy of a key that still has details, including duplicates
                // added when several deleted details shared that key.
                autoBalanceList.removeAll(remainingKeys);
            }
            // 删除无流水的余额数据
            SyncAutoBalanceHelper.deleteBalanceInfo(autoBalanceList);
        }
    }

}
