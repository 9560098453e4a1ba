/*
 * convertErrorInfos only delegates to convertBalanceErrorInfos, which serves both result types
 * because TransDetailResult extends BalanceResult.
 */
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
        return convertBalanceErrorInfos(results);
    }

    public static List<OperateErrorInfo> convertBalanceErrorInfos(List<? extends BalanceResult> results) {
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (BalanceResult result : results) {
            // A null or empty errMsg means success and yields no entry, so an all-success list
            // gives an empty result. The account id is passed as the error's key.
            if (StringUtils.isNotEmpty(result.getErrMsg())) {
                errors.add(new OperateErrorInfo(result.getErrMsg(), ErrorLevel.Error, result.getAccountId()));
            }
        }
        return errors;
    }
}
