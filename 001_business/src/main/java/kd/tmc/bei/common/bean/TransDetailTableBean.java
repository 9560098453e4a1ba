package kd.tmc.bei.common.bean;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * One recognised table: its cells by row and column.
 */
public class TransDetailTableBean {
    private JSONArray cell;

    /** The rows, each a JSONArray of JSONObject cells. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<List<Object>> getCell() {
        return (List) cell;
    }

    public void setCell(JSONArray cell) {
        this.cell = cell;
    }
}
