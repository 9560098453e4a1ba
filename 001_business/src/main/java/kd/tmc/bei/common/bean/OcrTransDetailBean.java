package kd.tmc.bei.common.bean;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * Recognition result of one statement file: the OCR request id, the error code (0 = recognised),
 * its description and the recognised data (each item a JSON object with pageData).
 */
public class OcrTransDetailBean {
    private String requestId;
    private int errorCode;
    private String description;
    private JSONArray data;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }
}
