// Stand-in for the platform's API result: a success flag and the data.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
