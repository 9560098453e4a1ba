/*
 * Turns staged file-registration rows for one request into imported transaction details.
 * beginOperationTransaction reads the request id and other values from the operation options and
 * flattens the staged records into JSON rows with getDataList. TransDetailImportNewOp adjusts
 * those rows, newImportObject builds detail objects using accounts loaded once by getAccountMap,
 * and the save operation runs on them. The method then deletes the staged records and saves a log
 * whose number is stamped on every row. It checks a cancel flag in the app cache and, only when
 * the import is not cancelled, hands the saved ids to TransDetailImportNewOp for post-save
 * processing.
 */
package kd.tmc.bei.opplugin.detail;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransDetailFileRegImpOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(TransDetailFileRegImpOp.class);

    /**
     * One helper per plug-in object. Its customBeforeSave runs before the details are built, and
     * its doAfterSaveImport runs after they are saved, both in beginOperationTransaction.
     */
    private TransDetailImportNewOp importNewOp = new TransDetailImportNewOp();

    //所要导入的字段
    private static final String[] IMPORT_KEYS = new String[] {
            "bizdate", "biztime", "id", "uniqueseq",
            "detailid", "billstatus", "ismatchereceipt", "isdataimport",
            "isdowntobankstate", "isnoreceipt", "iskdretflag", "isrefund",
            "isreced", "istransup", "istransdown", "isbankwithholding",
            "description", "sortno", "creator",
            "creditamount", "debitamount", "transbalance", "recfile"
    };

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // The variables read below are requestid, appId, filename, fileurl and pageId; a missing
        // one comes back as null.
        Map<String, String> variables = getOption().getVariables();

        DynamicObject log = TmcDataServiceHelper.newDynamicObject("bei_transdetail_file_log");
        String requestId = variables.get("requestid");
        // The log number is generated before the rows are read so that getDataList can write it
        // into each row's recfile field, which links every imported detail to this log.
        String recFileLog = CodeRuleHelper.generateNumber("bei_transdetail_file_log", log, null, null);
        List<JSONObject> dataList = getDataList(requestId, recFileLog);
        // The list returned by customBeforeSave replaces the one built here, so the rows it keeps
        // decide what is saved.
        dataList = importNewOp.customBeforeSave(dataList, variables.get("appId"));

        // When nothing is left to import, the method returns early. No detail or log is saved, and
        // the staged records for the request stay in place.
        if (EmptyUtil.isEmpty(dataList)) {
            logger.info("operate is empty");
            return;
        }
        // Account ids are collected as a set so that each bank account is loaded once, however
        // many rows refer to it.
        Set<Long> accountSet = dataList.stream().map(t -> (Long) t.get("f_account_id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> accountMap = this.getAccountMap(accountSet);
        DynamicObject[] details = dataList.stream().map(t -> this.newImportObject(t, accountMap)).toArray(DynamicObject[]::new);
        TmcOperateServiceHelper.execOperate("save", "bei_betransdetail_imp"
                , details, OperateOption.create());
        logger.info("save size {}", details.length);
        //1.删除之前的接口数据
        DeleteServiceHelper.delete("bei_transdetail_file_rec"
                , new QFilter("requestid", "=", requestId).toArray());
        //2.记录接口日志
        log.set("billno", recFileLog);
        log.set("billstatus", BillStatusEnum.AUDIT.getValue());
        log.set("requestid", requestId);
        log.set("filename", variables.get("filename"));
        log.set("fileurl", variables.get("fileurl"));
        log.set("importtime", new Date());
        log.set("creator", RequestContext.get().getCurrUserId());
        // The staged records are deleted and the log is saved before the cancel check, so both
        // steps have already run when a cancel is found.
        TmcDataServiceHelper.save(new DynamicObject[]{log});
        //取消导入
        String cacheKey = "importCancel" + variables.get("pageId");
        // The cancel flag is read per page under importCancel plus pageId in the app's cache, and
        // only the string true counts as a cancel.
        String importCancel = AppCache.get(variables.get("appId")).get(cacheKey, String.class);
        if (Boolean.TRUE.toString().equals(importCancel)) {
            // 先删除缓存值
            AppCache.get(variables.get("appId")).remove(cacheKey);
            logger.info("data transaction canel");
            // Throwing here ends the method before doAfterSaveImport, so a cancelled import skips
            // the post-save processing.
            throw new KDException(new ErrorCode("", "operation cancel"));
        }
        logger.info("import cancel value {}", importCancel);
        //保存后的后续处理
        List<Long> pkIds = Arrays.stream(details).map(t -> t.getLong("id")).collect(Collectors.toList());
        importNewOp.doAfterSaveImport(pkIds);
    }


    //获得所有数据
    private List<JSONObject> getDataList(String requestId, String recFileLog) {
        // Builds one output row for each entry line of each staged record for the request; a
        // record with no entries adds nothing.
        logger.info("import file {}", requestId);
        String props = "accountbank,currency,bizdate,description,creditamount,debitamount,transbalance";
        DynamicObject[] objects = TmcDataServiceHelper.load("bei_transdetail_file_rec", props,
                new QFilter("requestid", "=", requestId).toArray());
        List<JSONObject> dataList = new ArrayList<>(objects.length);
        DynamicObjectCollection entityList;
        for (DynamicObject fileRec : objects) {
            DynamicObject account = fileRec.getDynamicObject("accountbank");
            // One account map per staged record is shared by all of its entry rows, and importprop
            // names bankaccountnumber as the property that carries the account number.
            Map<String, Object> accountMap = new HashMap<>(4);
            accountMap.put("importprop", "bankaccountnumber");
            accountMap.put("bankaccountnumber", account.getString("bankaccountnumber"));
            entityList = fileRec.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : entityList) {
                DynamicObject currency = detail.getDynamicObject("currency");
                Map<String, Object> currencyMap = new HashMap<>(4);
                currencyMap.put("number", currency.getString("number"));
                currencyMap.put("name", currency.getString("name"));
                Map<String, Object> map = new HashMap<>(16);
                map.put("bizdate", detail.getDate("bizdate"));
                map.put("accountbank", accountMap);
                map.put("currency", currencyMap);
                map.put("description", detail.getString("description"));
                map.put("creditamount", detail.getBigDecimal("creditamount"));
                map.put("debitamount", detail.getBigDecimal("debitamount"));
                map.put("transbalance", detail.getBigDecimal("transbalance"));
                //log
                map.put("recfile", recFileLog);
                //internal data
                map.put("f_account_id", account.getPkValue());
                map.put("f_currency", currency);
                map.put("_Type_", "bei_betransdetail_imp");
                dataList.add(new JSONObject(map));
            }
        }
        return dataList;
    }

    /**
     * Loads the bank accounts for the collected ids and keys them by id; an id with no matching
     * account is simply absent from the map.
     */
    private Map<Long, DynamicObject> getAccountMap(Set<Long> bankPropSet) {
        QFilter acctBankFilter = new QFilter("id", "in", bankPropSet);
        DynamicObject[] bankAcctArr = TmcDataServiceHelper.load("bd_accountbanks",
                "id,createorg,company,bank,currency,bankaccountnumber,isvirtual", new QFilter[] { acctBankFilter });
        return Arrays.stream(bankAcctArr).filter(Objects::nonNull)
                .collect(Collectors.toMap(bankAct -> bankAct.getLong("id"), Function.identity()));
    }

    /**
     * Copies each IMPORT_KEYS field from the row, and a key absent from the row becomes null. It
     * then sets account, currency, company and bank from the preloaded data and marks the source
     * as FROMIMG, one of the sources TransDetailDeleteClearOp considers when rebuilding balances.
     */
    private DynamicObject newImportObject(Map<String, Object> data, Map<Long, DynamicObject> accountMap) {
        DynamicObject detail = TmcDataServiceHelper.newDynamicObject("bei_betransdetail_imp");
        for (String key : IMPORT_KEYS) {
            detail.set(key, data.get(key));
        }
        detail.set("modifytime", DateUtils.getCurrentTime());
        detail.set("lastmodifytime", DateUtils.getCurrentTime());
        Long accountId = (Long) data.get("f_account_id");
        DynamicObject bankAcct = accountMap.get(accountId);
        detail.set("accountbank", bankAcct);
        detail.set("currency", data.get("f_currency"));
        // Each row's f_account_id must be in accountMap, since company and bank are read from that
        // account and not from the row.
        detail.set("company", bankAcct.getDynamicObject("createorg"));
        detail.set("bank", bankAcct.getDynamicObject("bank"));
        detail.set("datasource", DataSourceEnum.FROMIMG.getValue());

        return detail;
    }
}
