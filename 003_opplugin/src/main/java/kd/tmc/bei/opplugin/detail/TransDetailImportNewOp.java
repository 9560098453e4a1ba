/*
 * Checks, fills in and saves rows of imported bank transaction details, then runs follow-up
 * services on the saved records. Before save, customBeforeSave loads the bank accounts named in
 * the batch, the user's permitted organisations and the detail ids already stored, in one query
 * each. It then runs beforeImportOp on each row and drops any row that fails, reporting it through
 * a callback. beforeImportOp sets company and bank from the matched account and, for rows that are
 * new or have no detail id, calls setDefaultData to fill ids, flags, sort number and creator.
 * After save, the ids of the rows that saved are reloaded so that a rule name can be set and
 * summary services called.
 */
package kd.tmc.bei.opplugin.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransDetailImportNewOp extends BatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(TransDetailImportNewOp.class);

    /**
     * Running count of rows given defaults by this instance; only its remainder modulo 100000 goes
     * into sortno.
     */
    private long count = 0L;
    /**
     * Returned by getDefaultImportType as the import mode used when none is chosen.
     */
    protected static final String OVERRIDE_NEW = "overridenew";
    private static final String SYSTEM_TYPE = "tmc-bei-opplugin";

    /**
     * 每批引入数据条数
     */
    private final static int DEFAULTSIZE = 450;

    /**
     * The value from super is ignored, so every batch is split at the fixed 450 rows.
     */
    @Override
    protected int getBatchImportSize() {
        super.getBatchImportSize();
        return DEFAULTSIZE;
    }

    public String getDefaultImportType() {
        return OVERRIDE_NEW;
    }

    /**
     * detailid is the default key field, the same field this class checks for duplicates and looks
     * up in the database.
     */
    public String getDefaultKeyFields() {
        return "detailid";
    }

    /**
     * 1、赋值
     * 2、校验
     * 3、其它
     */
    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);
        LOGGER.info(String.format("当前引入批次数据共 %s 条。", rowdatas.size()));
        // Each failing row is logged at its start index and marked failed, so the import log shows
        // why a row was left out.
        customBeforeSave(rowdatas, ctx.getFormShowParameterAppId(), (rowIndex, msg) -> logger.log(rowIndex, msg).fail());
    }

    /**
     * 引入校验
     * @param rowdatas   数据包
     * @param appId      应用ID
     * @param msgLog     校验失败信息的回调，可为空
     */
    private void customBeforeSave(List<ImportBillData> rowdatas, String appId, BiConsumer<Integer, String> msgLog) {
        // 提前准备 【校验所需数据】
        Set<String> bankPropSet = new HashSet<>(rowdatas.size());
        // Only the bankaccountnumber entry of each accountbank map is collected, so all accounts
        // for the batch come back in one load.
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            Map<String, Object> accountbankMap = (Map<String, Object>) data.get("accountbank");
            if (accountbankMap == null) {
                continue;
            }
            String acctBankPropVal = (String) accountbankMap.get("bankaccountnumber");
            bankPropSet.add(acctBankPropVal);
        }
        QFilter acctBankFilter = new QFilter("bankaccountnumber", "in", bankPropSet);
        DynamicObject[] bankAcctArr = TmcDataServiceHelper.load("bd_accountbanks", "id," +
                "createorg,company,bank,currency,bankaccountnumber,isvirtual,issetbankinterface", new QFilter[]{acctBankFilter});
        // Accounts are grouped by number because one number can match several records;
        // beforeImportOp uses only the first non-null one.
        Map<String, List<DynamicObject>> acctBanks = Arrays.stream(bankAcctArr).filter(Objects::nonNull).collect(Collectors.groupingBy(bankAct -> bankAct.getString("bankaccountnumber")));

        // The permitted organisation set is fetched once per batch and shared by every row's
        // permission check.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "08", appId, "bei_betransdetail_imp", "4730fc9f000003ae");
        if (allPermOrgs.hasAllOrgPerm()) {
            LOGGER.info("有权限的组织: 全功能用户");
        } else {
            LOGGER.info("有权限的组织:" + allPermOrgs.getHasPermOrgs());
        }
        // 银行主键 （uniqueseq）去重校验
        List<String> uniqueSeqList = rowdatas.stream().map(ImportBillData::getData).map(b -> b.getString("uniqueseq"))
                .filter(c -> null != c && !c.trim().isEmpty()).collect(Collectors.toList());
        // These duplicates are counted within this batch only. Every row carrying a repeated value
        // fails, not just the later copies: with uniqueseq values a, b, a, both rows with a fail.
        List<String> duplicateUniqueSeqList = getDuplicateElements(uniqueSeqList);

        // 交易流水号 （detailid）去重校验  校验导入数据唯一性
        List<String> detailIdList = rowdatas.stream().map(ImportBillData::getData).map(b -> b.getString("detailid"))
                .filter(c -> null != c && !c.trim().isEmpty()).collect(Collectors.toList());
        List<String> duplicateDetailIdList = getDuplicateElements(detailIdList);
        // Existing detail ids in the database do not fail a row; they only stop setDefaultData
        // from running for it.
        DynamicObjectCollection prefDatas = QueryServiceHelper.query("bei_betransdetail_imp", "id,detailid",
                new QFilter[]{new QFilter("detailid", "in", detailIdList)});
        List<String> dbExistsList = prefDatas.stream().map(s -> s.getString("detailid"))
                .collect(Collectors.toList());//数据库存在的流水号

        // An explicit iterator is needed because failing rows are removed from rowdatas while it
        // is walked, which leaves only passing rows for save.
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            String message = null;
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            try {
                // addErrMessage throws, so the first failed check ends the row and only one
                // message is reported for it.
                if (duplicateUniqueSeqList != null && duplicateUniqueSeqList.size() > 0 && duplicateUniqueSeqList.contains(data.getString("uniqueseq"))) {
                    String errMsg = String.format(ResManager.loadKDString("已存在相同银行主键（%s）数据，为保证数据唯一，本条数据引入失败", "TransDetailImportNewOp_17", SYSTEM_TYPE, new Object[0]), data.getString("uniqueseq"));
                    addErrMessage(errMsg);
                }
                if (duplicateDetailIdList != null && duplicateDetailIdList.size() > 0 && duplicateDetailIdList.contains(data.getString("detailid"))) {
                    String errMsg = String.format(ResManager.loadKDString("已存在相同流水号（%s）数据，为保证数据唯一，本条数据引入失败", "TransDetailImportNewOp_18", SYSTEM_TYPE, new Object[0]), data.getString("detailid"));
                    addErrMessage(errMsg);
                }
                // May change data in place (company, bank, defaults), and the later save uses
                // these changes.
                beforeImportOp(data, acctBanks, allPermOrgs,dbExistsList);//参数4：数据库存在的流水号
            } catch (KDBizException exc) {
                message = exc.getMessage();
                LOGGER.error("引入操作解析异常 - 业务异常 >>>> " + message);
            } catch (ParseException exc) {
                message = exc.getMessage();
                LOGGER.error("引入操作解析异常 - 解析异常 >>>> " + message);
            } finally {
                // A row is dropped only when the caught exception has a non-empty message; any
                // other exception type is not caught and ends the whole batch.
                if (StringUtils.isNotEmpty(message)) {
                    if (null != msgLog) {
                        msgLog.accept(rowdata.getStartIndex(), message);
                    }
                    it.remove();
                }
            }
        }
    }

    /**
     * Entry point for callers that hold plain JSON rows: each one is wrapped with start index 0
     * and no callback, so failing rows are dropped without a message. The returned list holds only
     * the rows that passed, including the values filled in for them.
     */
    public List<JSONObject> customBeforeSave(List<JSONObject> dataList, String appId) {
        List<ImportBillData> importBillData = dataList.stream().map(t -> new ImportBillData(t, 0, 0)).collect(Collectors.toList());
        customBeforeSave(importBillData, appId, null);
        return importBillData.stream().map(ImportBillData::getData).collect(Collectors.toList());
    }

    /**
     * 引入时赋值
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The framework saves first; its result data is read as a list of per-row maps holding
        // success and id.
        ApiResult apiResult = super.save(rowdatas, logger);
        List<Map<String, Object>> datas = ((ArrayList) apiResult.getData());
        afterImportOp(datas);
        return apiResult;
    }

    /**
     * 引入之前赋值
     */
    private void beforeImportOp(JSONObject data, Map<String, List<DynamicObject>> acctBanks, HasPermOrgResult permOrgResult,List<String> dbExistsList)
            throws ParseException {
        //校验数据:交易日期 bizdate、交易时间 biztime
        Date bizDate = data.getDate("bizdate");//交易日期
        Date bizTime = data.getDate("biztime");//交易时间
        // Only the year, month and day are compared, so a time of day on biztime is allowed. The
        // check is skipped when either value is missing.
        if (bizDate != null && bizTime != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            boolean isEqual = sdf.format(bizDate).equals(sdf.format(bizTime));//只校验年月日，可以含有时分秒
            if (!isEqual) {
                addErrMessage(String.format(ResManager.loadKDString("交易日期【%1$s】与交易时间【%2$s】的日期不一致，无法导入。",
                        "TransDetailImportNewOp_13", SYSTEM_TYPE, new Object[0]), sdf.format(bizDate), sdf.format(bizTime)));
            }
        }

        Map<String, Object> accountbankMap = (Map<String, Object>) data.get("accountbank");
        // An empty account column fails the row like an account that is not found.
        if (accountbankMap == null) {
            addErrMessage(String.format(ResManager.loadKDString("系统不存在%1$s为%2$s的银行账户", "TransDetailImportNewOp_0", SYSTEM_TYPE, new Object[0]), "bankaccountnumber", ""));
        }
        // The account column is a map such as {importprop: "number", number: "..."}; importprop
        // names which entry holds the lookup value.
        String propertyAccountBank = (String) accountbankMap.get("importprop");   //--字段数据格式:{importprop:"number",number:''}
        Object bankVal = accountbankMap.get(propertyAccountBank);
        // That value is matched against the map keyed by bankaccountnumber, so a row whose
        // importprop names another field finds no account and fails below.
        List<DynamicObject> banks = acctBanks.get(String.valueOf(bankVal));

        //交易明细编号,没有自动编号的时候，如果导入EXCEL的时候中也没有赋值编号，则不能导入后续数据，则提前校验提示
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bei_betransdetail_imp");
        //判断编码规则是否启用，获取编码规则
        String billNoDefault = CodeRuleHelper.generateNumber("bei_betransdetail_imp", bill, null, null);
        // A code rule is tried on a blank record only to see whether it can produce a number; the
        // row fails only when neither the rule nor the file gives one.
        String billNo = (String) data.get("billno");//编号:billno
        if (StringUtils.isEmpty(billNo) && StringUtils.isEmpty(billNoDefault)) {
            addErrMessage(ResManager.loadKDString("交易明细编号不存在，不允许更新数据，请启用合适的交易明细编码规则。", "TransDetailImportNewOp_14", SYSTEM_TYPE, new Object[0]));
        }

        if (banks != null && banks.size() > 0) {
            banks = banks.stream().filter(Objects::nonNull).collect(Collectors.toList());
            // The first non-null account decides company and bank for the row.
            DynamicObject bankAcct = banks.get(0);
            DynamicObject company = bankAcct.getDynamicObject("createorg");
            Object companyPkVal = Optional.ofNullable(company).map(DataEntityBase::getPkValue).orElse(null);
            // A missing createorg becomes pk 0, which fails the check below unless the user has
            // all-organisation permission.
            Long companyPk = Optional.ofNullable(companyPkVal).map(pkVal -> Long.valueOf(pkVal.toString())).orElse(0L);
            // This check runs before company and bank are written, so a row rejected here is not
            // changed by this branch.
            if (!permOrgResult.hasAllOrgPerm() && !permOrgResult.getHasPermOrgs().contains(companyPk)) {
                addErrMessage(String.format(ResManager.loadKDString("您没有%s组织的离线明细引入权限。", "TransDetailImportNewOp_11", SYSTEM_TYPE, new Object[0]), company == null ? "" : company.getString("name")));
            }

            //设置公司
            Map<String, Object> companyMap = new HashMap<>(4);
            // Company is set by number from the account's createorg, replacing any company given
            // in the file.
            companyMap.put("importprop", "number");
            companyMap.put("number", company == null ? null : company.getString("number"));
            data.put("company", companyMap);

            //设置银行类别
            Map<String, Object> bankMap = new HashMap<>(4);
            bankMap.put("importprop", "id");
            // Bank is set by primary key from the account's bank.
            bankMap.put("id", bankAcct.getDynamicObject("bank").getPkValue());
            data.put("bank", bankMap);
        } else {
            //提示系统不存在该银行账户
            addErrMessage(String.format(ResManager.loadKDString("系统不存在%1$s为%2$s的银行账户", "TransDetailImportNewOp_0", SYSTEM_TYPE, new Object[0]),
                    propertyAccountBank, accountbankMap.get(propertyAccountBank) + ""));
        }
        //流水号为空或数据库中不存在该流水号时，才设置默认数据
        String detailId = data.getString("detailid");
        // Rows whose detailid is already stored skip all defaults, including sortno, datasource
        // and creator.
        if (EmptyUtil.isEmpty(detailId) || !dbExistsList.contains(detailId)) {
            setDefaultData(data);
        }
    }

    /**
     * Fills values a new row needs; setData writes only where the field is empty, so values from
     * the file are kept. datasource and sortno are always overwritten.
     */
    private void setDefaultData(JSONObject data) {
        //交易日期，交易时间相互反写
        if (EmptyUtil.isNoEmpty(data.get("bizdate")) && EmptyUtil.isEmpty(data.get("biztime"))) {
            // When only one of bizdate and biztime is given it is copied to the other; when both
            // or neither are given, nothing changes here.
            Object date = data.get("bizdate");
            // A Date is copied as it is; a String is parsed and written back in the target field's
            // format. Values of any other type are not copied.
            if (date instanceof Date) {
                data.put("biztime", date);
            } else if (date instanceof String) {
                Date convert = new ObjectConverter.DateConverter().convert(date);
                data.put("biztime", DateUtils.formatString(convert, "yyyy-MM-dd HH:mm:ss"));
            }
        } else if (EmptyUtil.isEmpty(data.get("bizdate")) && EmptyUtil.isNoEmpty(data.get("biztime"))) {
            Object date = data.get("biztime");
            if (date instanceof Date) {
                data.put("bizdate", date);
            } else if (date instanceof String) {
                Date convert = new ObjectConverter.DateConverter().convert(date);
                data.put("bizdate", DateUtils.formatString(convert, "yyyy-MM-dd"));
            }
        }

        //流水号为空时生成id和流水号
        Object detailId = data.get("detailid");
        // A missing, empty or single-space detailid gets a new long id from the
        // bei_transdetail_cas table alias; the same value is used for detailid and, if it is
        // empty, for id.
        if (detailId == null || detailId.toString().length() == 0 ||
                " ".equals(detailId.toString())) {
            String tableName = EntityMetadataCache.getDataEntityType("bei_transdetail_cas").getAlias();
            long id = DB.genLongId(tableName);
            this.setData(data, "id", id + "");
            this.setData(data, "detailid", id + "");
        }
        //银行主键为空时用id填充
        Object uniqueSeq = data.get("uniqueseq");
        // uniqueseq takes the row's id when there is one. For example, with detailid blank and id
        // empty, id, detailid and uniqueseq all get the same generated number.
        if (uniqueSeq == null || uniqueSeq.toString().length() == 0 ||
                " ".equals(uniqueSeq.toString())) {
            // With no id yet, a global id is generated and used for both id and uniqueseq.
            if (EmptyUtil.isEmpty(data.get("id"))) {
                long id = DBServiceHelper.genGlobalLongId();
                this.setData(data, "id", id + "");
                this.setData(data, "uniqueseq", id + "");
            } else {
                String id = data.getString("id");
                this.setData(data, "uniqueseq", id);
            }
        }
        // 单据状态
        this.setData(data, "billstatus", BillStatusEnum.SAVE.getValue());
        // 对账
        this.setData(data, "ismatchereceipt", Boolean.FALSE);
        // 是否引入
        this.setData(data, "isdataimport", Boolean.TRUE);
        // 是否落实银企互联
        this.setData(data, "isdowntobankstate", Boolean.FALSE);
        // 无单据
        this.setData(data, "isnoreceipt", Boolean.FALSE);
        // 是否为 KD 退票流水
        this.setData(data, "iskdretflag", Boolean.FALSE);
        // 是否已退款
        this.setData(data, "isrefund", Boolean.FALSE);
        // 是否已认领
        this.setData(data, "isreced", Boolean.FALSE);
        // 是否上划流水
        this.setData(data, "istransup", Boolean.FALSE);
        // 是否下拨流水
        this.setData(data, "istransdown", Boolean.FALSE);
        // 是否代扣代缴流水
        this.setData(data, "isbankwithholding", Boolean.FALSE);
        // The sortno below is milliseconds times 100000 plus count mod 100000: at time 1000 ms,
        // the third row gets 1000*100000 + 3 = 100000003, so rows made in the same millisecond
        // keep their import order.
        data.put("datasource", DataSourceEnum.IMPORT.getValue());
        // 排序号：当前时间毫秒数 * 10W + 引入计数对10W取余，按引入顺序排列
        data.put("sortno", DateUtils.getCurrentTime().getTime() * 100000L + (this.count += 1L) % 100000L);
        // 创建人
        Map<String, Object> creatorMap = (Map<String, Object>) data.get("creator");
        if (EmptyUtil.isEmpty(creatorMap)) {
            creatorMap = new HashMap<>(4);
            creatorMap.put("importprop", "id");
            creatorMap.put("id", RequestContext.get().getCurrUserId());
            data.put("creator", creatorMap);
        }
    }
    /**
     * 引入之后根据主键获取新数据并赋值
     */
    private void afterImportOp(List<Map<String, Object>> datas) {
        // Nothing runs when the save result carries no data list.
        if (datas == null) {
            return;
        }
        // Only entries whose success is true are kept, so rows that failed to save are not
        // reloaded.
        List<Long> pkIds = (List) datas.stream()
                .filter(elem -> (Boolean) elem.get("success"))
                .map(elem -> elem.get("id"))
                .collect(Collectors.toList());
        doAfterSaveImport(pkIds);
    }

    public void doAfterSaveImport(List<Long> pkIds) {
        // Records are reloaded as bei_transdetail_cas by the saved primary keys.
        DynamicObject[] transDetails = TmcDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        for (DynamicObject transDetail : transDetails) {
            String ruleName = "";
            try {
                // A failed rule lookup is logged and rulename is left unchanged, so one bad record
                // does not stop the rest of the batch.
                ruleName = invokeMService(transDetail);
                transDetail.set("rulename", ruleName);
            } catch (Exception e) {
                LOGGER.error(String.format("设置入账规则微服务调用失败，异常信息：%s", ExceptionUtils.getExceptionStackTraceMessage(e)));
            } finally {
                LOGGER.info(String.format("交易明细离线明细引入%s，规则名称： %s", transDetail.getString("billno"), ruleName));
            }
        }
        // All records are saved together after each one has been given its rule name, and only
        // then are the summary services called.
        SaveServiceHelper.save(transDetails);
        //调用tda微服务, 汇总交易明细和大额统计
        invokeTdaMService(transDetails);
    }

    /**
     * 调用tda微服务, 汇总交易明细和大额统计
     */
    private void invokeTdaMService(DynamicObject[] transDetails) {
        // One try covers both service calls, so a failure in batchSummary also skips
        // batchBigAmount; any error is logged and does not undo the save.
        try {
            List<Map<String, Object>> tdaParams = new ArrayList<>(transDetails.length);
            for (DynamicObject detail : transDetails) {
                Map<String, Object> tdaParam = new HashMap<>(4);
                // One entry is built per record with its company id and bizdate as yyyy-MM-dd;
                // records sharing an organisation and date are still sent separately.
                tdaParam.put("orgId", detail.getDynamicObject("company").getLong("id"));
                tdaParam.put("bizdate", DateUtils.formatString(detail.getDate("bizdate"), "yyyy-MM-dd"));
                tdaParams.add(tdaParam);
            }
            LOGGER.info("交易明细离线引入时调用tda微服务接口参数，tdaParams " + JSONArray.toJSONString(tdaParams));
            DispatchServiceHelper.invokeBizService("tmc", "tda", "transDetailSummaryService", "batchSummary", new Object[]{tdaParams});
            List<String> billnoList = Arrays.stream(transDetails).map(t -> t.getString("billno")).collect(Collectors.toList());
            LOGGER.info("交易明细离线引入时调用tda微服务接口参数，billnoList " + JSONArray.toJSONString(billnoList));
            // The large-amount summary is called with bill numbers only.
            DispatchServiceHelper.invokeBizService("tmc", "tda", "bigAmountSummaryService", "batchBigAmount", new Object[]{billnoList});
        } catch (Exception e) {
            LOGGER.error("交易明细离线引入时调用tda微服务失败，异常信息：", e);
        }
    }

    /**
     * 调用微服务获取入账规则名称
     */
    private String invokeMService(DynamicObject transDetail) {
        // The record is passed to the fi cas RecPayRuleHelper service, and its result is cast to
        // the rule name string.
        return (String) DispatchServiceHelper.invokeBizService("fi", "cas", "RecPayRuleHelper",
                "getNameByDetailApi", new Object[]{transDetail});
    }

    /**
     * 数据不存在就设置
     */
    private void setData(Map<String, Object> data, String key, Object value) {
        // Empty is judged by EmptyUtil, so a value the file already holds is never overwritten.
        if (EmptyUtil.isEmpty(data.get(key))) {
            data.put(key, value);
        }
    }

    /**
     * Always throws, and customBeforeSave catches the exception to fail and drop the current row;
     * a subclass overriding this without throwing would let the row go on.
     */
    protected void addErrMessage(String message) {
        //校验不通过时抛出业务异常
        throw new KDBizException(message);
    }

    /**
     * 获取集合中重复的元素
     */
    private <E> List<E> getDuplicateElements(List<E> list) {
        // Counts each element in a map and keeps those seen more than once: for a, b, a the counts
        // are a=2, b=1, giving [a]. Callers filter out nulls first.
        return list.stream().collect(Collectors.toMap(e -> e, e -> 1, (left, right) -> left + right)).entrySet()
                .stream().filter(entry -> entry.getValue() > 1).map(entry -> entry.getKey())
                .collect(Collectors.toList());
    }
}
