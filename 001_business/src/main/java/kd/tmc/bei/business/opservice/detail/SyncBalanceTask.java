/*
 * Runnable that queries bank balances online for a list of accounts and a date range, and records
 * the outcome in an OperationResult shared with the caller. run collects the ids of the non-null
 * accounts and passes them, with no currency, to EBBalanceQueryService. ErrorInfoHelper turns each
 * per-account result that has an error message into an error entry. Any error marks the result
 * failed with its message hidden; otherwise it is marked successful.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.bei.business.ebservice.EBBalanceQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;

/**
 * 同步余额任务：联机查询所选账户在区间内的余额，结果写回操作结果
 */
public class SyncBalanceTask implements Runnable {

    private Date beginDate;
    private Date endDate;
    private OperationResult operationResult;
    private List<DynamicObject> accountBanks;

    public SyncBalanceTask(Date startdate, Date enddate, OperationResult operationResult, List<DynamicObject> accountBanks) {
        this.beginDate = startdate;
        this.endDate = enddate;
        this.operationResult = operationResult;
        this.accountBanks = accountBanks;
    }

    @Override
    public void run() {
        List<Long> idList = accountBanks.stream().filter(Objects::nonNull).map(t -> t.getLong("id")).collect(Collectors.toList());
        // A null currency means all currencies, as documented on BalanceQueryParam.
        BalanceQueryParam param = new BalanceQueryParam(null, beginDate, endDate, idList);
        List<OperateErrorInfo> errorInfos = ErrorInfoHelper.convertBalanceErrorInfos(new EBBalanceQueryService(param).queryBatchBalance());
        if (!errorInfos.isEmpty()) {
            this.operationResult.setSuccess(false);
            this.operationResult.setAllErrorInfo(errorInfos);
            this.operationResult.setShowMessage(false);
        } else {
            this.operationResult.setSuccess(true);
        }
    }
}
