/*
 * Handles the response of an electronic balance reconciliation query by turning the JSON body's
 * receipt list into bei_elecbalancestate records. Each detail updates the stored record that
 * matches its protocol, reconciliation number and period, or else creates a new record with a
 * generated bill number. New records are written with one save call and changed records with one
 * update call, both after the loop, and the count of new records goes into the shared
 * ElecBalanceResult. The query parameter given to the constructor feeds both the request builder
 * and the org id of the bank log entry. The error callbacks only copy the message into the result.
 */
package kd.tmc.bei.business.ebservice.service.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.request.QueryElecBalanceRequestBuilder;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalance.BalanceReconciliationDetail;
import kd.tmc.fbp.webapi.ebentity.biz.elecbalance.QueryBalanceReconciliationResponseBody;

public class ElecBalanceQueryService implements IEBService<ElecBalanceResult> {

    private static final Log logger = LogFactory.getLog(ElecBalanceQueryService.class);

    /** 操作结果 */
    private final ElecBalanceResult result = new ElecBalanceResult();
    /**
     * Query settings given at construction; getRequestBuilder and getBankLogInfo read them, and
     * nothing here changes them.
     */
    private ElecBalanceQueryParam queryParam;

    public ElecBalanceQueryService(ElecBalanceQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    public boolean validate() {
        // Performs no checks, so every parameter reaches the request stage.
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Only records the message on the result; the exception itself is not kept.
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // As in rollback, only the message is kept, and the raw response body and the exception
        // are dropped.
        result.setErrMsg(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        // An empty or null body is reported as a missing-response error instead of being parsed.
        if (StringUtils.isEmpty(resultBody)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        QueryBalanceReconciliationResponseBody body = JSON.parseObject(resultBody, new TypeReference<QueryBalanceReconciliationResponseBody>() {});
        List<BalanceReconciliationDetail> details = body.getReceiptInfos();
        // When the receipt list is empty or absent, nothing is written and setCount is never
        // called on the result.
        if (EmptyUtil.isNoEmpty(details) && details.size() > 0) {
            List<DynamicObject> updateList = new ArrayList<>(details.size());
            List<DynamicObject> saveList = new ArrayList<>(details.size());
            for (BalanceReconciliationDetail detail : details) {
                String protocolNo = detail.getReconciliationProtocolNo();
                String reconciliationNo = detail.getReconciliationNo();
                String yyyyMM = detail.getReconciliationYearMonth();
                // The month text is parsed with the pattern yyyyMM, and the resulting date is both
                // part of the lookup key and the stored period of new records.
                Date period = DateUtils.stringToDate(yyyyMM, "yyyyMM");
                QFilter protocolFilter = new QFilter("protocol", "=", protocolNo);
                QFilter statenoFilter = new QFilter("stateno", "=", reconciliationNo);
                QFilter periodFilter = new QFilter("period", "=", period);
                // Protocol number, reconciliation number and period together identify a record;
                // when several records match, only the first one loaded is changed.
                DynamicObject[] updateObj =
                        BusinessDataServiceHelper.load("bei_elecbalancestate", "id,modifytime,modifier,banktype,company,accountcompany,filesuffix,fileservicepath", new QFilter[]{protocolFilter, statenoFilter, periodFilter});
                if (updateObj.length > 0) {
                    //更新
                    updateObj[0].set("modifytime", DateUtils.getCurrentTime());
                    updateObj[0].set("modifier", RequestContext.get().getCurrUserId());
                    // Bank type, company and accounting company come from the enabled org protocol
                    // whose number equals the detail's protocol; when no such protocol is found,
                    // these fields keep their old values.
                    DynamicObject orgProtocol =
                            QueryServiceHelper.queryOne("bei_orgprotocol", "banktype.id,org.id,accountorg.id",
                                    new QFilter[]{new QFilter("number", "=", protocolNo), new QFilter("enable", "=","1")});
                    if (EmptyUtil.isNoEmpty(orgProtocol)) {
                        updateObj[0].set("banktype", orgProtocol.getLong("banktype.id"));
                        updateObj[0].set("company", orgProtocol.getLong("org.id"));
                        updateObj[0].set("accountcompany", orgProtocol.getLong("accountorg.id"));
                    }
                    String filePath = detail.getFilePath();
                    // The suffix keeps its dot and takes only the text after the last dot, so for
                    // dir/x.tar.gz the stored value is .gz; a path without a dot leaves the suffix
                    // unchanged.
                    if (filePath.contains(".")) {
                        updateObj[0].set("filesuffix", filePath.substring(filePath.lastIndexOf(".")));
                    }
                    // The stored file service path is the upload file name, not the file path the
                    // suffix came from.
                    updateObj[0].set("fileservicepath", detail.getUploadFileName());
                    updateList.add(updateObj[0]);
                } else {
                    //新增
                    DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bei_elecbalancestate");
                    // Records created here are flagged as balance statements and are marked with
                    // datasource bei further down.
                    bill.set("isbalancestate", Boolean.TRUE);
                    // 单据编号
                    String billNo = CodeRuleHelper.generateNumber("bei_elecbalancestate",  bill, null, null);
                    bill.set("billno", billNo);
                    // 银行类别，法人，核算主体
                    DynamicObject orgProtocol =
                            QueryServiceHelper.queryOne("bei_orgprotocol", "banktype.id,org.id,accountorg.id",
                                    new QFilter[]{new QFilter("number", "=", protocolNo), new QFilter("enable", "=","1")});
                    if (EmptyUtil.isNoEmpty(orgProtocol)) {
                        bill.set("banktype", orgProtocol.getLong("banktype.id"));
                        bill.set("company", orgProtocol.getLong("org.id"));
                        bill.set("accountcompany", orgProtocol.getLong("accountorg.id"));
                    }
                    bill.set("period", period);
                    bill.set("protocol", protocolNo);
                    bill.set("stateno", reconciliationNo);
                    // The file flag is read from the response body as a whole, so all new records
                    // from one response share it.
                    bill.set("isfile", body.getFileFlag());
                    String filePath = detail.getFilePath();
                    if (filePath.contains(".")) {
                        bill.set("filesuffix", filePath.substring(filePath.lastIndexOf(".")));
                    }
                    bill.set("fileservicepath", detail.getUploadFileName());
                    bill.set("datasource", "bei");
                    // 创建人、创建日期
                    bill.set("creator", RequestContext.get().getCurrUserId());
                    // One timestamp feeds create time, join time and join date, so the three
                    // values agree.
                    Date curTime = DateUtils.getCurrentTime();
                    bill.set("createtime", curTime);
                    // 加入时间，加入日期
                    bill.set("jointime", curTime);
                    bill.set("joindate", curTime);
                    // 添加到集合中
                    saveList.add(bill);
                }
            }

            // Writes happen only after the loop, so two details with the same protocol, number and
            // period in one response both land in saveList and create two records.
            if (saveList.size() > 0) {
                logger.info(" elecBalanceQuery[addNewData]:" + saveList.size());
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }
            if (updateList.size() > 0) {
                logger.info(" elecBalanceQuery[updateData]:" + updateList.size());
                // Existing records are written through update, not save.
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }

            // Only newly created records are counted; updated records are not included.
            result.setCount(saveList.size());
        } else {
            logger.info(" detail is null [ElecBalanceQuery] ");
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new QueryElecBalanceRequestBuilder(queryParam);
    }

    public String getEntityName() {
        return "bei_elecbalancestate";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName("bei_elecbalancestate");
        // The query's org is used when it is set with a nonzero id; otherwise the org of the
        // current request context is logged.
        Long orgId = queryParam.getOrg() == null || queryParam.getOrg().getLong("id") == 0 ?
                RequestContext.get().getOrgId() : queryParam.getOrg().getLong("id");
        bankLogInfo.setOrgid(orgId);
        return bankLogInfo;
    }

    @Override
    public ElecBalanceResult getEBResult() {
        return result;
    }

    public String getServiceUrl() {
        return "/kapi/app/receipt/receiptQuery";
    }

    public Long getBankCateId() {
        return null;
    }
}
