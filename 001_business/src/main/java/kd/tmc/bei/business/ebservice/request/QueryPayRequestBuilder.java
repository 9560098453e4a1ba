/*
 * Builds a pay status query for one entry under the "query_pay" type.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.bei.business.ebservice.request.datasource.banktrans.BankTransUpRequestDataSource;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 付款状态查询请求：批次号与明细流水号
 */
public class QueryPayRequestBuilder implements IEBRequestBuilder {

    private final BankTransUpRequestDataSource dataSource;

    /**
     * Sent unchanged as the forceQuery field of the body.
     */
    private final boolean isForceQuery;

    public QueryPayRequestBuilder(BankTransUpRequestDataSource dataSource, boolean isForceQuery) {
        this.dataSource = dataSource;
        this.isForceQuery = isForceQuery;
    }

    @Override
    public String getBizType() {
        return "query_pay";
    }

    @Override
    public Object getRequestBody() {
        // details is always a one-item list holding only the entry's detail id, while batchSeqID
        // and accNo come from the bill and from the entry's sub-account.
        return new JSONObject().fluentPut("batchSeqID", dataSource.getBatchSeqId()).fluentPut("accNo", dataSource.getAccNo())
                .fluentPut("forceQuery", isForceQuery)
                .fluentPut("details", Collections.singletonList(new JSONObject().fluentPut("detailSeqID", dataSource.getDetailSeqId())));
    }
}
