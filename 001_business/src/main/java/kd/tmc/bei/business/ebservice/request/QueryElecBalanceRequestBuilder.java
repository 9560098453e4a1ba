/*
 * Builds the electronic balance statement request under the "query_elecbalance" type. Each time
 * the body is asked for, it queries the enabled bei_orgprotocol numbers for the bank type,
 * narrowed to the param's org when one is set. It sends those numbers with the bank type number
 * and a month range.
 */
package kd.tmc.bei.business.ebservice.request;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

/**
 * 电子余额对账单查询请求：银行类别下（所选组织的）启用对账协议号与期间区间
 */
public class QueryElecBalanceRequestBuilder implements IEBRequestBuilder {

    private final ElecBalanceQueryParam param;

    public QueryElecBalanceRequestBuilder(ElecBalanceQueryParam param) {
        this.param = param;
    }

    @Override
    public String getBizType() {
        return "query_elecbalance";
    }

    @Override
    public Object getRequestBody() {
        // Sized 3 because at most three filters are added: enabled, bank type and org.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("banktype", "=", param.getBankType().getPkValue()));
        // Without an org, protocols of every org under the bank type are included.
        if (param.getOrg() != null) {
            filters.add(new QFilter("org", "=", param.getOrg().getPkValue()));
        }
        List<String> protocols = new ArrayList<>();
        // Runs a fresh query on each call, and an empty result sends an empty protocols list.
        for (DynamicObject protocol : QueryServiceHelper.query("bei_orgprotocol", "number", filters.toArray(new QFilter[0]))) {
            protocols.add(protocol.getString("number"));
        }
        // Periods are formatted as yyyyMM, so only year and month of each date are sent and the
        // day is dropped.
        return new JSONObject().fluentPut("bankType", param.getBankType().getString("number")).fluentPut("protocols", protocols)
                .fluentPut("beginPeriod", DateUtils.formatString(param.getBeginDate(), "yyyyMM"))
                .fluentPut("endPeriod", DateUtils.formatString(param.getEndDate(), "yyyyMM"));
    }
}
