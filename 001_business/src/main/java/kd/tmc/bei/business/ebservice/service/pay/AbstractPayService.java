/*
 * Forms the common frame for bank pay services, and subclasses supply the bills and the hooks each
 * step calls. validate fails when there are no bank bills, and beforeRequest just calls the
 * subclass's beforeDoRequest. handleResultBody parses the answer as a PayBody and stores whatever
 * status list the subclass builds from its details. Exceptions pass only the message to the
 * subclass, while rollback picks its hook from isBankPay.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 银行付款服务基类：提交前锁定单据，银行应答的明细转为同步状态信息；银行异常保留已提交状态，
 * 请求未送达时回滚（银行付款恢复待付，业务付款恢复源单并删除银行单据）。
 */
public abstract class AbstractPayService implements IEBService<List<SyncStatusInfo>> {

    /** true 银行付款单直接付款，false 由业务付款单生成 */
    protected final boolean isBankPay;

    /**
     * Starts empty, so getEBResult returns an empty list if no answer body was handled.
     */
    private List<SyncStatusInfo> syncStatusInfos = new ArrayList<>();

    protected AbstractPayService(boolean isBankPay) {
        this.isBankPay = isBankPay;
    }

    protected abstract void beforeDoRequest();

    protected abstract List<SyncStatusInfo> handleSuccessResult(List<PayDetail> details);

    protected abstract void handleEBException(String errMsg);

    protected abstract void handleBankPayRollback(String errMsg);

    protected abstract void handleBizPayRollback(String errMsg);

    protected abstract List<DynamicObject> getBankBillList();

    @Override
    public boolean validate() {
        return !getBankBillList().isEmpty();
    }

    @Override
    public void beforeRequest() {
        beforeDoRequest();
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Replaces the list rather than adding to it.
        syncStatusInfos = handleSuccessResult(JSON.parseObject(resultBody, PayBody.class).getDetails());
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        handleEBException(errMsg);
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // Bank pay bills and business pay bills roll back through different hooks.
        if (isBankPay) {
            handleBankPayRollback(errMsg);
        } else {
            handleBizPayRollback(errMsg);
        }
    }

    @Override
    public List<SyncStatusInfo> getEBResult() {
        return syncStatusInfos;
    }
}
