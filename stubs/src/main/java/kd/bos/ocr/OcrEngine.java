// Stand-in for the outside OCR engine: a file that already is a recognition result (data → pageData → tableData → cell) is read as such.
package kd.bos.ocr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OcrEngine {

    /** Recognises a statement file; answers JSON with requestId, errorCode (0 = recognised), description and data; refuses an empty file. */
    public static String recognize(byte[] file) {
        if (file.length == 0) {
            throw new IllegalArgumentException("empty file");
        }
        JSONObject answer = new JSONObject();
        answer.put("requestId", UUID.randomUUID().toString().replace("-", ""));
        JSONArray data = null;
        try {
            Object read = JSON.parse(new String(file, StandardCharsets.UTF_8));
            if (read instanceof JSONObject) {
                data = ((JSONObject) read).getJSONArray("data");
            }
        } catch (RuntimeException e) {
            // not a recognition result: nothing recognised
        }
        if (data == null) {
            answer.put("errorCode", 1);
            answer.put("description", "no table recognised in the file");
        } else {
            answer.put("errorCode", 0);
            answer.put("description", "success");
            answer.put("data", data);
        }
        return answer.toJSONString();
    }
}
