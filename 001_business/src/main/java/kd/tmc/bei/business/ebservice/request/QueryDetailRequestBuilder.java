/*
 * Builds a detail query body from the given account numbers and the param's optional currency and
 * date range, under the "query_detail" type.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.Collection;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 交易明细查询请求：账号、币别（可空）与日期区间
 */
public class QueryDetailRequestBuilder implements IEBRequestBuilder {

    private final DetailQueryParam param;

    /**
     * The account numbers to query, supplied by the caller.
     */
    private final Collection<String> accNos;

    public QueryDetailRequestBuilder(DetailQueryParam param, Collection<String> accNos) {
        this.param = param;
        this.accNos = accNos;
    }

    @Override
    public String getBizType() {
        return "query_detail";
    }

    @Override
    public Object getRequestBody() {
        // The currency number is sent, or null when the param has no currency. Dates are formatted
        // as yyyy-MM-dd, so any time of day is dropped.
        return new JSONObject().fluentPut("accNos", accNos)
                .fluentPut("currency", param.getCurr() == null ? null : param.getCurr().getString("number"))
                .fluentPut("beginDate", DateUtils.formatString(param.getBeginDate(), "yyyy-MM-dd"))
                .fluentPut("endDate", DateUtils.formatString(param.getEndDate(), "yyyy-MM-dd"));
    }
}
