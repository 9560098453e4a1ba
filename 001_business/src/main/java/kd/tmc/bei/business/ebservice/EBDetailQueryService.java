/*
 * Downloads transaction details for the param's accounts and date range and stores only the detail
 * ids not yet saved for the same account. handleResultBody gathers new bei_transdetail objects and
 * the kdFlagID of each new detail across all account answers. It then saves them in one call and
 * runs the matchbill operation on what was saved. The static currency lookup is shared with the
 * balance query service. The base class builds one result per account.
 */
package kd.tmc.bei.business.ebservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.request.QueryDetailRequestBuilder;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.EBServiceExecutor;

/**
 * 下载银行交易明细：按账号与日期区间向银企请求，新明细保存为 bei_transdetail（已存在的明细号跳过），
 * 再以下载方式执行对账标识码匹配。每个账户一个结果，失败时带错误信息。
 */
public class EBDetailQueryService extends AbstractAccountQueryService<TransDetailResult> {

    /**
     * Used only to log how many details were saved.
     */
    private static final Log logger = LogFactory.getLog(EBDetailQueryService.class);

    private final DetailQueryParam param;

    public EBDetailQueryService(DetailQueryParam param) {
        super(param.getIdList(), TransDetailResult::new);
        this.param = param;
    }

    /**
     * Returns one result per answered account, or one per loaded account after a rollback.
     */
    public List<TransDetailResult> downTransDetails() {
        return EBServiceExecutor.execute(this);
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new QueryDetailRequestBuilder(param, accounts.keySet());
    }

    @Override
    public void handleResultBody(String resultBody) {
        List<DynamicObject> newDetails = new ArrayList<>();
        // Maps detailSeqId to kdFlagID and is passed to matchbill as a JSON string.
        Map<String, String> detailBankCheckFlagMap = new HashMap<>();
        // Shared by every account in the response, so each currency number is loaded once.
        Map<String, DynamicObject> currencies = new HashMap<>();
        forEachAccount(resultBody, (accountBank, accountAnswer) -> {
            JSONArray details = accountAnswer.getJSONArray("details");
            // Runs one query per account and looks only at that account's ids, so the same detail
            // id stored under another account does not count as stored.
            Set<String> storedIds = QueryServiceHelper.query(getEntityName(), "detailid", new QFilter[]{
                    new QFilter("accountbank", "=", accountBank.getPkValue()),
                    new QFilter("detailid", "in", details.stream().map(d -> ((JSONObject) d).getString("detailSeqId")).collect(Collectors.toList()))})
                    .stream().map(d -> d.getString("detailid")).collect(Collectors.toSet());
            for (Object o : details) {
                JSONObject detail = (JSONObject) o;
                // add returns false both for ids already stored and for repeats within this
                // answer. For example, answer ids A, B, A with A stored create only B.
                if (storedIds.add(detail.getString("detailSeqId"))) {
                    newDetails.add(newDetail(accountBank, detail, currencies));
                    // Only new details that carry a kdFlagID go into the map.
                    if (detail.getString("kdFlagID") != null) {
                        detailBankCheckFlagMap.put(detail.getString("detailSeqId"), detail.getString("kdFlagID"));
                    }
                }
            }
        });
        // When nothing is new, both the save and the matchbill operation are skipped.
        if (!newDetails.isEmpty()) {
            // The values returned by save become the targets of matchbill.
            Object[] ids = SaveServiceHelper.save(newDetails.toArray(new DynamicObject[0]));
            logger.info("downTransDetails saved:" + ids.length);
            // These variables tell matchbill that the rows come from a download, that they are
            // inserts, and which bank check flags belong to which detail.
            OperateOption option = OperateOption.create();
            option.setVariableValue("fromDownload", "true");
            option.setVariableValue("operationType", "insert");
            option.setVariableValue("detailBankCheckFlagMap", JSON.toJSONString(detailBankCheckFlagMap));
            OperationServiceHelper.executeOperate("matchbill", getEntityName(), ids, option);
        }
    }

    private DynamicObject newDetail(DynamicObject accountBank, JSONObject detail, Map<String, DynamicObject> currencies) {
        DynamicObject transDetail = BusinessDataServiceHelper.newDynamicObject(getEntityName());
        Date now = DateUtils.getCurrentTime();
        // detailSeqId fills both billno and detailid, and detailid is the field the stored-id
        // query checks.
        transDetail.set("billno", detail.getString("detailSeqId"));
        transDetail.set("detailid", detail.getString("detailSeqId"));
        transDetail.set("company", accountBank.get("company"));
        transDetail.set("accountbank", accountBank);
        transDetail.set("bank", accountBank.get("bank"));
        transDetail.set("currency", currencies.computeIfAbsent(detail.getString("currency"), EBDetailQueryService::currency));
        transDetail.set("bizdate", DateUtils.stringToDate(detail.getString("transDate"), "yyyy-MM-dd"));
        // biztime is parsed with the same day-only pattern as bizdate, so it carries no time of
        // day.
        transDetail.set("biztime", DateUtils.stringToDate(detail.getString("transDate"), "yyyy-MM-dd"));
        transDetail.set("debitamount", detail.getBigDecimal("debitAmount"));
        transDetail.set("creditamount", detail.getBigDecimal("creditAmount"));
        transDetail.set("transbalance", detail.getBigDecimal("balance"));
        transDetail.set("oppunit", detail.getString("oppAccName"));
        transDetail.set("oppbanknumber", detail.getString("oppAccNo"));
        transDetail.set("oppbank", detail.getString("oppBankName"));
        transDetail.set("description", detail.getString("useCn"));
        // New details start with these status flags false and an empty receipt number.
        transDetail.set("receredtype", "0");
        transDetail.set("datasource", "bei");
        transDetail.set("isreced", Boolean.FALSE);
        transDetail.set("isdowntobankstate", Boolean.FALSE);
        transDetail.set("ismatchereceipt", Boolean.FALSE);
        transDetail.set("receiptno", "");
        // The creator is the user of the current request.
        transDetail.set("creator", RequestContext.get().getCurrUserId());
        transDetail.set("createtime", now);
        transDetail.set("modifytime", now);
        return transDetail;
    }

    /** 按币别编码取币别 */
    static DynamicObject currency(String number) {
        // Returns the first matching currency, or null when no currency has that number.
        DynamicObject[] currencies = BusinessDataServiceHelper.load("bd_currency", "id,number", new QFilter[]{new QFilter("number", "=", number)});
        return currencies.length == 0 ? null : currencies[0];
    }

    @Override
    public String getEntityName() {
        return "bei_transdetail";
    }
}
