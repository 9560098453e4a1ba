// Replacement of the shared treasury library's operation helper: runs a registered operation, throwing on failure.
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String op, String entity, Object[] ids, OperateOption option) {
        return check(OperationServiceHelper.executeOperate(op, entity, ids, option));
    }

    public static OperationResult execOperate(String op, String entity, DynamicObject[] objects, OperateOption option) {
        return check(OperationServiceHelper.executeOperate(op, entity, objects, option));
    }

    public static OperationResult execOperateWithoutThrow(String op, String entity, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(op, entity, ids, option);
    }

    private static OperationResult check(OperationResult result) {
        if (!result.isSuccess()) {
            String msg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).distinct().collect(Collectors.joining("\n"));
            throw new KDBizException(msg.isEmpty() ? result.getMessage() : msg);
        }
        return result;
    }
}
