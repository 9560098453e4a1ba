// Replacement of the shared treasury library's sign flow: prepares the data, runs the signed operation, then
// the success or failure step.
package kd.tmc.fbp.common.sign;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class SignExecutorRunner {

    public static OperationResult run(ISignExecutor executor) {
        try {
            List<Object> dataIdList = executor.prepareSignData();
            if (executor.getErrorMessage() != null) {
                throw new KDBizException(executor.getErrorMessage());
            }
            OperationResult result = executor.doSignOperation(dataIdList, OperateOption.create());
            if (!result.getSuccessPkIds().isEmpty()) {
                executor.doSignOperateSuccess(result.getSuccessPkIds());
            }
            return result;
        } catch (RuntimeException e) {
            executor.doSignOperateFailed(e);
            throw e;
        }
    }
}
