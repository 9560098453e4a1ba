/*
 * Runnable that downloads transaction details for the given accounts and date range through
 * AccountBankHelper, and records the outcome in the OperationResult supplied by the caller. Any
 * returned error marks the result failed, with all errors attached and its message hidden; an
 * empty list marks it successful.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.bei.business.helper.AccountBankHelper;

/**
 * 同步交易明细任务：下载所选账户在区间内的交易明细，结果写回操作结果
 */
public class SyncTransDetailTask implements Runnable {

    private Date beginDate;
    private Date endDate;
    private OperationResult operationResult;
    private DynamicObjectCollection accountBanks;

    public SyncTransDetailTask(Date startdate, Date enddate, OperationResult operationResult, DynamicObjectCollection accountBanks) {
        this.beginDate = startdate;
        this.endDate = enddate;
        this.operationResult = operationResult;
        this.accountBanks = accountBanks;
    }

    @Override
    public void run() {
        // run returns nothing, so the caller learns the outcome only by reading its own
        // OperationResult after the task has run.
        List<OperateErrorInfo> errorInfos = AccountBankHelper.downTransDetailsSync(accountBanks, beginDate, endDate);
        if (!errorInfos.isEmpty()) {
            this.operationResult.setSuccess(false);
            this.operationResult.setAllErrorInfo(errorInfos);
            this.operationResult.setShowMessage(false);
        } else {
            this.operationResult.setSuccess(true);
        }
    }
}
