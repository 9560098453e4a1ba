/*
 * Sends the same body as PayRequestBuilder under the "oversea_pay" business type.
 */
package kd.tmc.bei.business.ebservice.request;

import kd.tmc.bei.business.ebservice.request.datasource.bankagent.BankAgentRequestDataSource;

/**
 * 跨境付款请求
 */
public class OverseaPayRequestBuilder extends PayRequestBuilder {

    public OverseaPayRequestBuilder(BankAgentRequestDataSource dataSource) {
        super("oversea_pay", dataSource);
    }
}
