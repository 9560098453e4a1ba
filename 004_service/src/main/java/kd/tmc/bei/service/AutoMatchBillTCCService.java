/*
 * A TCC participant for the business bills in an auto-match run, limited to entries whose bill
 * type is not in AutoMatchServiceHelper.mTmcDb. When DOEXECUTE is true, Try locks those bills,
 * confirm updates and then releases them, and cancel releases them. When DOEXECUTE is false, Try
 * and cancel do nothing and confirm runs cancelRecedBills. Each phase rebuilds and refilters the
 * list from txParam, so all three work on the same entries.
 */
package kd.tmc.bei.service;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

public class AutoMatchBillTCCService extends TCCAdapterService {
	@Override
	public void Try(Object txParam) throws Exception {
		CommonParam param = AutoMatchServiceHelper.getCommonParam(txParam);		
		boolean doExecute = Boolean.parseBoolean(param.getString(AutoMatchServiceHelper.DOEXECUTE));
		if(doExecute) {
			List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(param);
			// This drops bill types found in mTmcDb; AutoMatchTmcBillTCCService keeps exactly
			// those, so each entry falls to one of the two services.
			autoMatchInfoList = autoMatchInfoList.stream()
					.filter(o -> !AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType())).collect(Collectors.toList());
			// Passing true asks for the bills to be taken. A false result aborts Try with a
			// KDException, so the match stops before confirm.
			if (!AutoMatchServiceHelper.lockOrReleaseRecedBills(doExecute, autoMatchInfoList)) {
				throw new KDException(BosErrorCode.systemError,
		                ResManager.loadKDString("所选交易明细或业务单据已被其他操作锁定，请重新选择。", "HandSelectBillPlugin_5", "fi-cas-formplugin"));
			}
		}
	}

	@Override
	public DtxResponse confirm(Object txParam, Object lastReturn) throws Exception {
		CommonParam param = AutoMatchServiceHelper.getCommonParam(txParam);	
		List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(param);
		// This filter runs before the flag is read, so the cancelRecedBills branch also sees only
		// non-mTmcDb entries.
		autoMatchInfoList = autoMatchInfoList.stream()
				.filter(o -> !AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType())).collect(Collectors.toList());
		boolean doExecute = Boolean.parseBoolean(param.getString(AutoMatchServiceHelper.DOEXECUTE));
		if(doExecute) {
			AutoMatchServiceHelper.updateRecedBills(autoMatchInfoList, param.getString(AutoMatchServiceHelper.RECEREDWAY), (Set<Object>)param.get(AutoMatchServiceHelper.AUTORECPAYBIZBILLID));
			// !doExecute is false here, which is the same value cancel passes. The bills taken in
			// Try are given back only after updateRecedBills has run.
			AutoMatchServiceHelper.lockOrReleaseRecedBills(!doExecute, autoMatchInfoList);
		} else {
			AutoMatchServiceHelper.cancelRecedBills(autoMatchInfoList);
		}
		return null;
	}

	@Override
	public void cancel(Object txParam) throws Exception {
		CommonParam param = AutoMatchServiceHelper.getCommonParam(txParam);		
		boolean doExecute = Boolean.parseBoolean(param.getString(AutoMatchServiceHelper.DOEXECUTE));
		if(doExecute) {
			List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(param);
			autoMatchInfoList = autoMatchInfoList.stream()
					.filter(o -> !AutoMatchServiceHelper.mTmcDb.contains(o.getRecedBillType())).collect(Collectors.toList());
			// Bills are handed back only when DOEXECUTE is true, because that is the only case in
			// which Try took them.
			AutoMatchServiceHelper.lockOrReleaseRecedBills(!doExecute, autoMatchInfoList);
		}
	}
}
