// Stand-in for the platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Whether a form shows the result; the stand-in shows none. */
    public void setShowMessage(boolean showMessage) {
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo error) {
        allErrorInfo.add(error);
    }

    /** The operation's originator; none outside the platform. */
    public String getSponsor() {
        return null;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Validation messages first, then the errors the operation added. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateResult.getAllErrorInfo());
        all.addAll(allErrorInfo);
        return all;
    }
}
