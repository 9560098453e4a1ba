/*
 * Builds the receipt query body for the param's single account under the "query_receipt" type.
 */
package kd.tmc.bei.business.ebservice.request;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 电子回单查询请求：一个账号、一个币别与日期区间
 */
public class QueryReceiptRequestBuilder implements IEBRequestBuilder {

    private final ReceiptQueryParam param;

    public QueryReceiptRequestBuilder(ReceiptQueryParam param) {
        this.param = param;
    }

    @Override
    public String getBizType() {
        return "query_receipt";
    }

    @Override
    public Object getRequestBody() {
        // The account number is read from the param's account record. The currency number is sent
        // as null when absent, and both dates are sent at day precision in yyyy-MM-dd form.
        return new JSONObject().fluentPut("accNo", param.getAccountBank().getString("bankaccountnumber"))
                .fluentPut("currency", param.getCurrency() == null ? null : param.getCurrency().getString("number"))
                .fluentPut("beginDate", DateUtils.formatString(param.getBeginDate(), "yyyy-MM-dd"))
                .fluentPut("endDate", DateUtils.formatString(param.getEndDate(), "yyyy-MM-dd"));
    }
}
