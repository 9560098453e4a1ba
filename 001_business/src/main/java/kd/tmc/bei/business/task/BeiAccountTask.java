/*
 * Base for scheduled jobs driven by bank accounts in normal status, optionally narrowed by a
 * comma-separated bankaccountnumber parameter. When isTaskByAccount is true, the operation runs
 * once on the matching am_acctbank_schedule records, with schedule_cycle, day and a cleared
 * scheduling_plan_flag passed as option variables, and one specific failure message is tolerated.
 * Otherwise the job loads the subclass's entity records for those accounts and locks them through
 * a mutex. It then runs the operation on the locked ids in one call and releases the locks in a
 * finally block.
 */
package kd.tmc.bei.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.StringUtils;

public abstract class BeiAccountTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BeiAccountTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("执行调度任务类");
        QFilter filter = new QFilter("acctstatus", "=", "normal");
        String schedule_cycle=null;
        Object beforeday=null;
        // A null or empty parameter map leaves only the account status filter, with schedule_cycle
        // and day left null.
        if(paramMap != null && !paramMap.isEmpty()){
            Object bankaccountnumber = paramMap.get("bankaccountnumber");
            logger.info("参数 bankaccountnumber"+bankaccountnumber);
            if(EmptyUtil.isNoEmpty(bankaccountnumber)){
                // For "6222,6223" the filter becomes bankaccountnumber in [6222, 6223]; parts are
                // not trimmed, so "6222, 6223" would look for " 6223".
                String[] number = bankaccountnumber.toString().split(",");
                filter.and(new QFilter("bankaccountnumber","in",number));
            }
            // A non-empty day is kept for the option. schedule_cycle below is copied as a string
            // whatever its stored type, and is null when absent; that null is still set on the
            // option.
            Object day = paramMap.get("day");
            if(EmptyUtil.isNoEmpty(day)){
                beforeday=day;
            }
            //月、周、日
            schedule_cycle = paramMap.get("schedule_cycle") == null ? null : paramMap.get("schedule_cycle").toString();
            logger.info("参数 schedule_cycle"+schedule_cycle);
        }

        if (isTaskByAccount()) {
            // Schedule records must satisfy both the account conditions above and the subclass's
            // getQfilter.
            DynamicObject[] accountBanks = BusinessDataServiceHelper.load("am_acctbank_schedule", "id", new QFilter[]{filter.and(getQfilter())});
            if (accountBanks.length == 0) return;
            //添加参数
            OperateOption operateOption=OperateOption.create();
            operateOption.setVariableValue("schedule_cycle",schedule_cycle);
            if(beforeday!=null){
                operateOption.setVariableValue("day",beforeday.toString());
            }
            operateOption.setVariableValue("scheduling_plan_flag",null);
            logger.info("银行账户调度参数1"+schedule_cycle);
            logger.info("银行账户调度参数2"+getOperationKey());
            logger.info("银行账户调度参数3"+Arrays.asList(StringUtils.getPks(accountBanks)));
            OperationResult result = null;
            try {
                // Runs after the defaults above, so a subclass can overwrite schedule_cycle, day
                // or scheduling_plan_flag, or add its own variables.
                setOptionVariableValue(operateOption,paramMap);
                result = TmcOperateServiceHelper.execOperate(getOperationKey(), "am_acctbank_schedule", StringUtils.getPks(accountBanks), operateOption);
                buildLog(result);
            }catch (Exception e){
                String noReceiptMsg = ResManager.loadKDString("暂无未匹配电子回单", "BeiAccountTask_0", "tmc-bei-business", new Object[0]);
                logger.info("执行调度任务类的错误信息："+e.getMessage());
                // Only the localized no-unmatched-receipt message, compared after trimming, is
                // swallowed; any other exception, or one without a message, is rethrown.
                if(e.getMessage() == null || !noReceiptMsg.equals(e.getMessage().trim())){
                    throw e;
                }
            }
        } else {
            // Applies the same account filter, including any bankaccountnumber condition, but
            // against bd_accountbanks.
            DynamicObject[] accountbanks = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{filter});
            if (accountbanks.length == 0) return;
            List<Object> accountPks = new ArrayList<>(accountbanks.length);
            for (int i = 0; i < accountbanks.length; i++) {
                accountPks.add(accountbanks[i].getPkValue());
            }
            // Entity records must have their getAccountKey field among the loaded account ids and
            // also satisfy getQfilter.
            DynamicObject[] data = BusinessDataServiceHelper.load(getEntityNumber(), "id", new QFilter[]{new QFilter(getAccountKey(), "in", accountPks).and(getQfilter())});
            if (data.length == 0) {
                return;
            }
            logger.info("同步状态参数1" + data.length);
            logger.info("同步状态参数2" + getOperationKey());
            logger.info("同步状态参数3" + getEntityNumber());
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> idList = Arrays.stream(data).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            // Unlike AbstractAccountBatchTask, this branch does not split the records into
            // batches: all matched records are locked and run in one operation call.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, getEntityNumber(), getOperationKey() + "_mutex");
            List<String> requestIds = MutexServiceHelper.getRequestResultList(data, errors, request);
            try {
                OperationResult result ;
                if (requestIds.size() > 0) {
                    Object[] longIds = requestIds.stream().map(Long::valueOf).toArray();
                    result = TmcOperateServiceHelper.execOperate(getOperationKey(), getEntityNumber(), longIds, OperateOption.create());
                } else {
                    // An empty result is built when no id was returned by the lock step, so the
                    // collected errors still reach the log.
                    result = new OperationResult();
                }
                for (OperateErrorInfo error : errors) {
                    result.addErrorInfo(error);
                }
                buildLog(result);
            }finally {
                // Locks are released even if execOperate throws, using the same entity number and
                // mutex name as the request.
                if(requestIds.size()>0){
                    MutexServiceHelper.batchRelease(requestIds, getEntityNumber(), getOperationKey() + "_mutex");
                }
            }
        }

    }



    /**
     * 子类实现如果是回单取对账单id，如果不同需要子类覆盖 账户字段
     */
    public String getAccountKey() {
        return "accountbank";
    }

    /**
     * true 从银行账户取得账户id 然后构建过滤条件
     * false 从实体取得id 过滤条件为in 银行账户 and 实体
     */
    protected abstract boolean isTaskByAccount();


    private void buildLog(OperationResult result) {
        logger.info("操作名称" + getOperationKey());
        logger.info("成功条数" + result.getSuccessPkIds().size());
        logger.info("校验信息" + result.getValidateResult().getMessage());
        logger.info("总信息" + result.getMessage());
        logger.info("总信息" + result.getSponsor());
    }
    /**
     * 查询同步状态的实体的附加条件
     */
    protected abstract QFilter getQfilter();


    /**
     * 子类实现不同操作标识
     */
    protected abstract String getOperationKey();


    /**
     * 子类实现具体实体id
     */
    protected abstract String getEntityNumber();

    /**
     * 操作参数时子类覆盖该方法
     */
    public void setOptionVariableValue(OperateOption operateOption,Map<String, Object> paramMap){

    }
}
