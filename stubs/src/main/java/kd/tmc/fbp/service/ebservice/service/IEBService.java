// Replacement of the shared treasury library's bank-gateway service contract: the hooks the runner calls.
package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

public interface IEBService<R> {
    boolean validate();

    void beforeRequest();

    IEBRequestBuilder getRequestBuilder();

    BankLogInfo getBankLogInfo();

    void handleResultBody(String resultBody);

    void handleEBException(String resultBody, String errMsg, Exception e);

    void rollback(String errMsg, Exception e);

    R getEBResult();

    default String getEntityName() {
        return null;
    }

    default String getServiceUrl() {
        return null;
    }

    default Long getBankCateId() {
        return null;
    }
}
