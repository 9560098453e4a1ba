/*
 * Runnable that downloads bank receipts for each given bank account and each of its currencies
 * over a date range, collecting failures in a shared OperationResult. Before work starts, each
 * account is claimed through MutexServiceHelper for "op_receipt" on "bd_accountbanks". An account
 * whose claim fails gets a lock error, and a claimed account is released in finally. A failure for
 * one currency is recorded and the loop goes on. An exception outside the currency loop ends the
 * whole task.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.BEBizException;

/**
 * 同步回单任务
 */
public class SyncReceiptTask implements Runnable{

    private static final Log logger = LogFactory.getLog(SyncReceiptTask.class);
    private Date beginDate;
    private Date endDate;
    private OperationResult operationResult;

    /**
     * Entries may be null; null accounts are skipped without any error.
     */
    private List<DynamicObject> accountBanks;

    public SyncReceiptTask(Date startdate, Date enddate, OperationResult operationResult, List<DynamicObject> accountBanks){
        this.beginDate = startdate;
        this.endDate = enddate;
        this.operationResult = operationResult;
        this.accountBanks = accountBanks;
    }

    @Override
    public void run() {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        // Error code used only for the exception rethrown when an account fails outside the
        // per-currency handling.
        ErrorCode errorCode = new BeErrorCode().COMMON();
        // Message format that receives the account number, used when the mutex cannot be obtained.
        String receiptLock =  new BeiBizResource().getReceipt_Lock();
        for (DynamicObject accountBank : accountBanks) {
            if(accountBank!=null){
                OperateErrorInfo operateErrorInfo;
                String bankNumber = accountBank.getString("bankaccountnumber");
                String bankAcctId = accountBank.getString("id");
                // The mutex is requested with the account id as a string. A false result sends the
                // account to the lock-error branch and skips its download.
                boolean isSuccess = MutexServiceHelper.request(bankAcctId, "bd_accountbanks", "op_receipt");
                if(isSuccess) {
                    try {
                        DynamicObjectCollection currencyColl = accountBank.getDynamicObjectCollection("currency");
                        for (DynamicObject currency: currencyColl) {
                            try {
                                currency = currency.getDynamicObject("fbasedataid");
                                operateErrorInfo = AccountBankHelper.downReceipt(accountBank, currency, beginDate, endDate);
                                // A non-null return is kept as this account and currency's error;
                                // a null return adds nothing.
                                if (null != operateErrorInfo) {
                                    errorInfos.add(operateErrorInfo);
                                }
                            }catch (Exception e){
                                logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                                operateErrorInfo = new OperateErrorInfo();
                                operateErrorInfo.setLevel(ErrorLevel.Error);
                                // The message starts with a newline, then holds the account
                                // number, the currency number (or null) and the stack trace. The
                                // error is keyed by the account id parsed as Long.
                                operateErrorInfo.setMessage(new StringBuilder("\n").append(String.format(ResManager.loadKDString("账号%1$s 币别%2$s' '%3$s' '", "SyncReceiptTask_0", "tmc-bei-business", new Object[0]),bankNumber, currency == null ? null : currency.getString("number"), ExceptionUtils.getExceptionStackTraceMessage(e))).toString());
                                operateErrorInfo.setPkValue(Long.valueOf(bankAcctId));
                                errorInfos.add(operateErrorInfo);
                            }
                        }
                    }catch (Exception e){
                        // The trace is logged and put on the result before rethrowing. Errors
                        // gathered for earlier accounts are then never set on the result, and
                        // later accounts are not processed.
                        logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                        this.operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
                        this.operationResult.setSuccess(false);
                        throw new BEBizException(errorCode,new String[]{e.getMessage()});
                    }finally {
                        // Runs whether the currency loop finished or threw, so the account does
                        // not keep its mutex.
                        MutexServiceHelper.release(bankAcctId, "bd_accountbanks", "op_receipt");
                    }
                }else {
                    String message = String.format(receiptLock, bankNumber);
                    operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(message);
                    operateErrorInfo.setPkValue(Long.valueOf(bankAcctId));
                    errorInfos.add(operateErrorInfo);
                }

            }
        }
        // The result is written once, after all accounts; failure turns message display off.
        if (!errorInfos.isEmpty()) {
            this.operationResult.setSuccess(false);
            this.operationResult.setAllErrorInfo(errorInfos);
            this.operationResult.setShowMessage(false);
        } else {
            this.operationResult.setSuccess(true);
        }
    }
}
