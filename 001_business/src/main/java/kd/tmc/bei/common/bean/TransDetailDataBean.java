package kd.tmc.bei.common.bean;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * One item of a recognition result: its pages.
 */
public class TransDetailDataBean {
    private JSONArray pageData;

    public List<Object> getPageData() {
        return pageData;
    }

    public void setPageData(JSONArray pageData) {
        this.pageData = pageData;
    }
}
