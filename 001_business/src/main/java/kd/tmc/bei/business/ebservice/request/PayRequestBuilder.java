/*
 * Turns a bank agent data source into a pay request under the business type chosen by the caller.
 * The body is built from the data source each time it is asked for.
 */
package kd.tmc.bei.business.ebservice.request;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.ebservice.request.datasource.bankagent.BankAgentRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 付款请求：批次号、付款账号、币别与各笔明细
 */
public class PayRequestBuilder implements IEBRequestBuilder {

    private final String bizType;

    private final BankAgentRequestDataSource dataSource;

    public PayRequestBuilder(String bizType, BankAgentRequestDataSource dataSource) {
        this.bizType = bizType;
        this.dataSource = dataSource;
    }

    @Override
    public String getBizType() {
        return bizType;
    }

    @Override
    public Object getRequestBody() {
        // accNo and currency come from the first bill only, while details hold one item for each
        // entry across all bills.
        return new JSONObject().fluentPut("batchSeqID", dataSource.getBatchSeqId()).fluentPut("accNo", dataSource.getAccNo())
                .fluentPut("currency", dataSource.getCurrency()).fluentPut("details", dataSource.getDetails());
    }
}
