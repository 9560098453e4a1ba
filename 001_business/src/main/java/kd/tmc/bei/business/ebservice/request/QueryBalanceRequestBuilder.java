/*
 * Builds a balance query body from the given account numbers and the param's optional currency and
 * date range, under the "query_balance" type.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.Collection;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 余额查询请求：账号、币别（可空）与日期区间
 */
public class QueryBalanceRequestBuilder implements IEBRequestBuilder {

    private final BalanceQueryParam param;

    /**
     * The account numbers to query, supplied by the caller.
     */
    private final Collection<String> accNos;

    public QueryBalanceRequestBuilder(BalanceQueryParam param, Collection<String> accNos) {
        this.param = param;
        this.accNos = accNos;
    }

    @Override
    public String getBizType() {
        return "query_balance";
    }

    @Override
    public Object getRequestBody() {
        // Currency is sent as null when the param has none. Both dates are sent at day precision
        // in yyyy-MM-dd form.
        return new JSONObject().fluentPut("accNos", accNos)
                .fluentPut("currency", param.getCurrency() == null ? null : param.getCurrency().getString("number"))
                .fluentPut("beginDate", DateUtils.formatString(param.getBeginDate(), "yyyy-MM-dd"))
                .fluentPut("endDate", DateUtils.formatString(param.getEndDate(), "yyyy-MM-dd"));
    }
}
