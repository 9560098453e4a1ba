/*
 * Scheduled job that downloads bank transaction details for all passed bank accounts over a date
 * window and records per-account errors on the operation result. Without a "schedule_cycle"
 * variable, start and end are both the current date. With one, both dates are moved through
 * DateUtils.getLastDay, the end by 1 and the start by the cycle value. Any exception becomes one
 * error entry per account carrying the stack trace, so the job reports failure instead of
 * throwing.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description: 轮询下载定时任务，定时轮询银行交易流水服务
 */
public class DetailDownScheduleService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(DetailDownScheduleService.class);

    @Override
    public List<String> getSelector() {
        // Bank account fields loaded for the download helper; the nested currency path pulls each
        // currency entry's base data id.
        List<String> lst = new ArrayList<>(6);
        lst.add("issetbankinterface");
        lst.add("bankaccountnumber");
        lst.add("company");
        lst.add("currency.fbasedataid.id");
        lst.add("defaultcurrency");
        lst.add("createorg");
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        try {
            String cycle = this.operationVariable.get("schedule_cycle");
            Date startdate = DateUtils.getCurrentDate();
            Date enddate = DateUtils.getCurrentDate();
            // An empty or missing cycle keeps today as both bounds.
            if(StringUtils.isNotEmpty(cycle)){
                enddate = DateUtils.getLastDay(enddate, 1);
                // A non-numeric cycle makes Integer.parseInt throw NumberFormatException, which
                // the catch below turns into per-account errors.
                startdate = DateUtils.getLastDay(startdate, Integer.parseInt(cycle));
            }
            // All accounts go to the helper in one call. A non-empty error list marks the
            // operation failed, with message display turned off.
            List<OperateErrorInfo>  operateErrorInfos = AccountBankHelper.downTransDetailsSync(Arrays.stream(dataEntities).collect(Collectors.toList()), startdate, enddate);
            if (!CollectionUtils.isEmpty(operateErrorInfos)){
                this.operationResult.setSuccess(false);
                this.operationResult.setAllErrorInfo(operateErrorInfos);
                this.operationResult.setShowMessage(false);
            }else {
                this.operationResult.setSuccess(true);
            }
        } catch (Exception e) {
            // The stack trace is logged at info level and copied into an error for every account,
            // keyed by its primary key, so the whole batch shows as failed.
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            List<OperateErrorInfo> errorInfos = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
                operateErrorInfo.setPkValue(dataEntity.getPkValue());
                errorInfos.add(operateErrorInfo);
            }
            this.operationResult.setSuccess(false);
            this.operationResult.setAllErrorInfo(errorInfos);
            this.operationResult.setShowMessage(false);
        }
    }
}
