// Replacement of the shared treasury library's operation service base: no-op hooks and the op's result and variables.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService implements ITmcBizOppService {
    protected OperationResult operationResult;
    protected Map<String, String> operationVariable = new HashMap<>();

    @Override
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    @Override
    public void beforeProcess(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }
}
