/*
 * Runs an electronic balance query for one selected record. It reads bank type, org and date range
 * into a query parameter, calls the bank service while holding a named distributed lock, and
 * records success or the returned error on operationResult. getSelector lists the four fields that
 * process reads.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.bei.business.opservice.result.ElecBalanceResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElecBalanceStateQueryService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // These names must match the fields that process reads, or those values are not loaded.
        List<String> lst = new ArrayList<>(4);
        lst.add("banktype");
        lst.add("org");
        lst.add("begindate");
        lst.add("enddate");
        return lst;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Batches of zero or several records do nothing and leave operationResult unchanged.
        if (dataEntities.length == 1) {
            DynamicObject bankType = dataEntities[0].getDynamicObject("banktype");
            DynamicObject org = dataEntities[0].getDynamicObject("org");
            Date beginDate = dataEntities[0].getDate("begindate");
            Date endDate = dataEntities[0].getDate("enddate");
            ElecBalanceQueryParam param = new ElecBalanceQueryParam(bankType, org, beginDate, endDate);
            String error = "";
            // Every call shares the lock name "queryElecBalance", so only one query runs at a time
            // among holders of that lock.
            DLock dLock = DLock.create("queryElecBalance");
            if (dLock.tryLock(3000)) {
                try {
                    ElecBalanceResult result = EBServiceFacadeFactory.getBankService().queryElecBalance(param);
                    // A null result or a null message counts as success, because error stays "".
                    if (result != null && result.getErrMsg() != null) {
                        error = result.getErrMsg();
                    }
                } catch (Exception exception) {
                    // The stack trace is stored before the rethrow, so the caller sees both;
                    // finally still releases the lock.
                    operationResult.setMessage(ExceptionUtils.getExceptionStackTraceMessage(exception));
                    operationResult.setSuccess(false);
                    throw new KDBizException(exception.getMessage());
                } finally {
                    dLock.unlock();
                }
                // Runs after the lock is released, so setting the outcome does not hold the lock.
                if (EmptyUtil.isNoEmpty(error)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(error);
                } else {
                    operationResult.setSuccess(true);
                }
            } else {
                // If the lock is not won within the wait, the operation fails without calling the
                // bank service.
                operationResult.setSuccess(false);
                operationResult.setMessage("trylock fail");
            }
        }
    }


}
