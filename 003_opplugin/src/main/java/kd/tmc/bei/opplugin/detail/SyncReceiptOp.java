/*
 * Runs SyncReceiptService through the base class unless the operation carries a startdate
 * variable. When it does, the selected entities and the start and end dates, parsed as yyyy-MM-dd,
 * go to a SyncReceiptTask handed to the thread pool under the name syncreceipt. In that case the
 * base transaction step is skipped.
 */
package kd.tmc.bei.opplugin.detail;

import java.util.Arrays;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.business.opservice.detail.SyncReceiptService;
import kd.tmc.bei.business.opservice.detail.SyncReceiptTask;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 联机同步电子回单：对话框数据（日期与账户在单据上），或回单列表传来的账户调度（日期在操作变量 startdate、enddate）
 */
public class SyncReceiptOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new SyncReceiptService();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String startDate = getOption().getVariableValue("startdate", null);
        // Without startdate the dates come from the bill itself, so the base class does the work.
        if (startDate == null) {
            super.beginOperationTransaction(e);
            return;
        }
        // The task gets the operation result to report into.
        ThreadPools.executeOnce("syncreceipt", new SyncReceiptTask(DateUtils.stringToDate(startDate, "yyyy-MM-dd"),
                DateUtils.stringToDate(getOption().getVariableValue("enddate"), "yyyy-MM-dd"), getOperationResult(), Arrays.asList(e.getDataEntities())));
    }
}
