/*
 * Runs the payment-status query flow around a bank response. handleResultBody parses the body as a
 * PayBody and hands its details to the subclass's handlePayDetails, which writes them onto
 * bankBills and returns sync infos. All bank bills are then saved, and syncRemoteStatus turns the
 * infos into the results that getEBResult returns. Error and rollback callbacks only forward to
 * hooks that do nothing unless a subclass overrides them. getEBResult returns an empty list until
 * handleResultBody has run.
 */
package kd.tmc.bei.business.ebservice.service.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 付款状态查询服务基类：银行应答的明细由子类写到银行单据上，再保存单据并把状态同步给源单所在应用；
 * 银行异常与回滚交给子类处理。
 */
public abstract class AbstractQueryService implements IEBService<List<SyncStatusResult>> {

    /**
     * The bank bills that handlePayDetails updates in place; every element is saved after each
     * response.
     */
    protected List<DynamicObject> bankBills;

    protected boolean isForceQuery;

    /**
     * Starts empty, so getEBResult returns an empty list rather than null when no response was
     * handled.
     */
    private List<SyncStatusResult> syncStatusResults = new ArrayList<>();

    protected AbstractQueryService(List<DynamicObject> bankBills, boolean isForceQuery) {
        this.bankBills = bankBills;
        this.isForceQuery = isForceQuery;
    }

    /**
     * Must write the response details onto bankBills. It runs before the save, so any change made
     * later would not be persisted by handleResultBody.
     */
    protected abstract List<SyncStatusInfo> handlePayDetails(List<PayDetail> details);

    /** 同步状态到源单所在应用，默认不同步 */
    protected List<SyncStatusResult> syncRemoteStatus(List<SyncStatusInfo> syncInfoList) {
        return new ArrayList<>();
    }

    protected void handleRollback(String errMsg, Exception e) {
    }

    protected void handleException(PayBody result, Exception e) {
    }

    @Override
    public boolean validate() {
        // An empty bill list means there is nothing to query.
        return !bankBills.isEmpty();
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void handleResultBody(String resultBody) {
        // The order is handle, then save, then sync, so the source bills' applications are told of
        // statuses already stored on the bank bills.
        List<SyncStatusInfo> syncInfoList = handlePayDetails(JSON.parseObject(resultBody, PayBody.class).getDetails());
        TmcDataServiceHelper.save(bankBills.toArray(new DynamicObject[0]));
        syncStatusResults = syncRemoteStatus(syncInfoList);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // A null body reaches the hook as a null PayBody; errMsg is not passed on.
        handleException(resultBody == null ? null : JSON.parseObject(resultBody, PayBody.class), e);
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        handleRollback(errMsg, e);
    }

    @Override
    public List<SyncStatusResult> getEBResult() {
        return syncStatusResults;
    }

    /**
     * 单据付款状态：分录状态相同时即为该状态；有未完成（待付、已提交）的为已提交，有未确认的为未确认，
     * 部分成功为部分成功，否则失败。
     */
    protected String getPayStatus(DynamicObjectCollection entrys) {
        // Distinct entry statuses. An empty collection gives an empty set, which falls through
        // every branch to TF.
        Set<String> statuses = entrys.stream().map(e -> e.getString("status")).collect(Collectors.toSet());
        if (statuses.size() == 1) {
            return statuses.iterator().next();
        }
        // Any unfinished entry wins. For example, {OP, TS} gives OS.
        if (statuses.contains(BeBillStatusEnum.OP.getValue()) || statuses.contains(BeBillStatusEnum.OS.getValue())) {
            return BeBillStatusEnum.OS.getValue();
        }
        if (statuses.contains(BeBillStatusEnum.NC.getValue())) {
            return BeBillStatusEnum.NC.getValue();
        }
        // A mix with a success and no unfinished or unconfirmed entry is partial, so {TS, TF}
        // gives PS; a mix without TS, such as {TF, other}, gives TF.
        return statuses.contains(BeBillStatusEnum.TS.getValue()) ? BeBillStatusEnum.PS.getValue() : BeBillStatusEnum.TF.getValue();
    }
}
