/*
 * Runnable that queries electronic balances through the bank service facade while holding a DLock
 * named "queryElecBalance". It writes the outcome into an OperationResult shared with its creator,
 * which is the only place a caller can read it.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;

/**
 * 异步查询电子余额
 */
public class QueryElecBalanceTask implements Runnable {

    /**
     * Supplied by the caller and changed from whichever thread runs this task.
     */
    private OperationResult operationResult;

    public QueryElecBalanceTask(OperationResult operationResult, ElecBalanceQueryParam param) {
        this.operationResult = operationResult;
        this.param = param;
    }

    private ElecBalanceQueryParam param;

    @Override
    public void run() {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        DLock dLock = DLock.create("queryElecBalance");
        // Waits up to 3000 milliseconds for the lock. If the lock cannot be obtained, the task
        // marks failure without querying and without adding any error info.
        if (dLock.tryLock(3000L)) {
            try {
                ElecBalanceResult result = EBServiceFacadeFactory.getBankService().queryElecBalance(param);
                // A null result, or one without an error message, counts as success.
                if (result != null && result.getErrMsg() != null) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(result.getErrMsg());
                    errorInfos.add(operateErrorInfo);
                }
            } catch (Exception exception) {
                // The stack trace goes into the result message, and a KDBizException carrying only
                // the exception message is rethrown; finally still releases the lock first.
                this.operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(exception));
                this.operationResult.setSuccess(false);
                throw new KDBizException(exception.getMessage());
            } finally {
                dLock.unlock();
            }

            // Only reached when the query did not throw.
            if (!errorInfos.isEmpty()) {
                operationResult.setSuccess(false);
                operationResult.setAllErrorInfo(errorInfos);
            } else {
                operationResult.setSuccess(true);
            }
        } else {
            operationResult.setSuccess(false);
        }
    }
}
