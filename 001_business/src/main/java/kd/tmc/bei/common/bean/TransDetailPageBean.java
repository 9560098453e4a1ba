/*
 * Holds one recognised page as fastjson data. tableData keeps the JSONArray of tables and is
 * returned as that same object through its List view, so changing the returned list changes the
 * page. tableHeader and tableEnds are plain strings.
 */
package kd.tmc.bei.common.bean;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * One recognised page: its tables, the text above them (tableHeader) and below them (tableEnds).
 */
public class TransDetailPageBean {
    private JSONArray tableData;
    private String tableHeader;
    private String tableEnds;

    public List<Object> getTableData() {
        return tableData;
    }

    public void setTableData(JSONArray tableData) {
        this.tableData = tableData;
    }

    public String getTableHeader() {
        return tableHeader;
    }

    public void setTableHeader(String tableHeader) {
        this.tableHeader = tableHeader;
    }

    public String getTableEnds() {
        return tableEnds;
    }

    public void setTableEnds(String tableEnds) {
        this.tableEnds = tableEnds;
    }
}
