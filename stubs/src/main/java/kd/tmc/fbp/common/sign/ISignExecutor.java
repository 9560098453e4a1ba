// Replacement of the shared treasury library's sign executor contract: the steps a sign flow runs.
package kd.tmc.fbp.common.sign;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface ISignExecutor {
    List<Object> prepareSignData();

    String getId();

    OperationResult doSignOperation(List<Object> dataIdList, OperateOption option);

    void doSignOperateSuccess(List<Object> successIdList);

    void doSignOperateFailed(Exception e);

    String getErrorMessage();
}
