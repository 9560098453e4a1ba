// Replacement of the shared treasury library's bank-gateway runner: takes a service through its request lifecycle.
package kd.tmc.fbp.service.ebservice.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.host.BankGateway;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

public class EBServiceExecutor {
    private static final Log logger = LogFactory.getLog(EBServiceExecutor.class);

    /**
     * validate → beforeRequest → build → send → handleResultBody. A failure before the bank got the
     * request rolls back; an error answer or a failing answer goes to handleEBException.
     */
    public static <R> R execute(IEBService<R> service) {
        if (!service.validate()) {
            return service.getEBResult();
        }
        service.beforeRequest();
        String response;
        try {
            IEBRequestBuilder builder = service.getRequestBuilder();
            BankLogInfo log = service.getBankLogInfo();
            logger.info("bank request {} {} org {} route {} {}", builder.getBizType(), log == null ? null : log.getEntityName(),
                    log == null ? null : log.getOrgid(), service.getServiceUrl(), service.getBankCateId());
            response = BankGateway.request(builder.getBizType(), JSON.toJSONString(builder.getRequestBody()));
        } catch (RuntimeException e) {
            service.rollback(e.getMessage(), e);
            return service.getEBResult();
        }
        JSONObject answer = JSON.parseObject(response);
        String body = answer.getString("body");
        try {
            if (!"0".equals(answer.getString("code"))) {
                throw new EBBizNCException(new ErrorCode("tmc.bei." + answer.getString("code"), answer.getString("msg")));
            }
            service.handleResultBody(body);
        } catch (RuntimeException e) {
            service.handleEBException(body, e.getMessage(), e);
        }
        return service.getEBResult();
    }
}
