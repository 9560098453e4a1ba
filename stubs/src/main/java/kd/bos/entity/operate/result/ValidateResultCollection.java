// Stand-in for the platform's validation results of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public String getMessage() {
        StringBuilder s = new StringBuilder();
        for (OperateErrorInfo e : errors) {
            s.append(s.length() == 0 ? "" : "\n").append(e.getMessage());
        }
        return s.toString();
    }
}
