/*
 * Base for scheduled jobs that run one operation over entity records tied to bank accounts.
 * execute loads the accounts matching getAccountQfilter, then loads the subclass's entity records
 * whose account field is in those ids, plus any extra filter. It runs getOperationKey on them in
 * batches of getProcessBatch. Each batch is locked through a mutex named from the entity number
 * and operation key, run on the ids returned by the lock step, logged with the lock errors merged
 * in, and unlocked in a finally block.
 */
package kd.tmc.bei.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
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

public abstract class AbstractAccountBatchTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(AbstractAccountBatchTask.class);

	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		DynamicObject[] accountbanks = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{getAccountQfilter(map)});
		// When no account matches, or below when no entity record matches, the job ends quietly
		// without running the operation.
		if (accountbanks.length == 0) return;
		List<Object> accountPks = new ArrayList<>(accountbanks.length);
		for (int i = 0; i < accountbanks.length; i++) {
			accountPks.add(accountbanks[i].getPkValue());
		}
		List<QFilter> entityFilters = new ArrayList<>(4);
		entityFilters.add(new QFilter(getAccountKey(), "in", accountPks));
		QFilter enFilter = getEntityQfilter(map);
		if (Objects.nonNull(enFilter)) {
			entityFilters.add(enFilter);
		}

		DynamicObject[] data = BusinessDataServiceHelper.load(getEntityNumber(), "id", entityFilters.toArray(new QFilter[]{}));
		if (data.length == 0) {
			return;
		}

		logger.info("同步状态参数1" + data.length);
		logger.info("同步状态参数2" + getOperationKey());
		logger.info("同步状态参数3" + getEntityNumber());

		List<DynamicObject> dataList = Arrays.stream(data).collect(Collectors.toList());
		// Guava partition splits the list into consecutive slices. With 450 records and the
		// default size of 200, the batches are 200, 200 and 50, each locked, run and released
		// before the next one starts.
		List<List<DynamicObject>> dataParts = Lists.partition(dataList, getProcessBatch());
		for (List<DynamicObject> dataPartList : dataParts) {
			List<OperateErrorInfo> errors = new ArrayList<>();
			OperationResult result;
			DynamicObject[] dataPart = dataPartList.toArray(new DynamicObject[]{});
			List<String> idList = Arrays.stream(dataPart).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, getEntityNumber(), getOperationKey() + "_mutex");
			// Only the ids returned here are operated on; entries this call adds to errors end up
			// in the batch's result below.
			List<String> requestIds = MutexServiceHelper.getRequestResultList(dataPart, errors, request);
			try {
				if (requestIds.size() > 0) {
					Object[] longIds = requestIds.stream().map(Long::valueOf).toArray();
					result = TmcOperateServiceHelper.execOperate(getOperationKey(), getEntityNumber(), longIds, OperateOption.create());
				} else {
					// When no id is returned, an empty result is built so the collected errors are
					// still added and logged.
					result = new OperationResult();
				}
				for (OperateErrorInfo error : errors) {
					result.addErrorInfo(error);
				}
				buildLog(result);
			} finally {
				// Release happens in finally, so locks are freed even if the operation throws; it
				// must use the same entity number and mutex name as the request.
				if (requestIds.size() > 0) {
					MutexServiceHelper.batchRelease(requestIds, getEntityNumber(), getOperationKey() + "_mutex");
				}
			}
		}

	}

	private void buildLog(OperationResult result) {
		logger.info("操作名称" + getOperationKey());
		logger.info("成功条数" + result.getSuccessPkIds().size());
		logger.info("校验信息" + result.getValidateResult().getMessage());
		logger.info("总信息" + result.getMessage());
		logger.info("总信息" + result.getSponsor());
	}

	/**
	 * 查询启用的银行账户，子类如果有特殊需求，需要覆写该方法
	 */
	protected QFilter getAccountQfilter(Map<String, Object> param) {
		return new QFilter("acctstatus", "=", "normal");

	}

	/**
	 * 子类覆盖该方法，查询同步状态的实体的附加条件
	 */
	protected QFilter getEntityQfilter(Map<String, Object> param) {
		return null;
	}

	/**
	 * 子类实现具体实体id
	 */
	protected abstract String getEntityNumber();


	/**
	 * 子类实现不同操作标识
	 */
	protected abstract String getOperationKey();


	/**
	 * 子类实现如果是回单取对账单id，如果不同需要子类覆盖 账户字段
	 */
	public String getAccountKey() {
		return "accountbank";
	}

	/**
	 * Sets the batch size for Lists.partition; it must be positive, since Guava rejects a size of
	 * zero or less.
	 */
	protected int getProcessBatch() {
		return 200;
	}
}
