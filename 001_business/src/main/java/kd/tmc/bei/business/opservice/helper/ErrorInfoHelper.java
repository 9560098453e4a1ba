package kd.tmc.bei.business.opservice.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;

/**
 * Turns per-account download results into operation errors: one per account that has a message.
 */
public class ErrorInfoHelper {

    public static List<OperateErrorInfo> convertErrorInfos(List<TransDetailResult> results) {
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (TransDetailResult result : results) {
            addError(errors, result.getAccountId(), result.getErrMsg());
        }
        return errors;
    }

    public static List<OperateErrorInfo> convertBalanceErrorInfos(List<BalanceResult> results) {
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (BalanceResult result : results) {
            addError(errors, result.getAccountId(), result.getErrMsg());
        }
        return errors;
    }

    private static void addError(List<OperateErrorInfo> errors, Long accountId, String errMsg) {
        if (StringUtils.isNotEmpty(errMsg)) {
            errors.add(new OperateErrorInfo(errMsg, ErrorLevel.Error, accountId));
        }
    }
}
