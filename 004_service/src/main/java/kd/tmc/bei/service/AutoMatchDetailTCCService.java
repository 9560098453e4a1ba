/*
 * A TCC participant for the bank transaction details of an auto-match run. When DOEXECUTE is true,
 * Try locks the details, confirm updates them from txParam and then releases them, and cancel
 * releases them. When the flag is false, only confirm acts, by calling cancelTransDetails. Unlike
 * the bill services, this one applies no bill-type filter to the list.
 */
package kd.tmc.bei.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

public class AutoMatchDetailTCCService extends TCCAdapterService {
	@Override
	public void Try(Object txParam) throws Exception {
		CommonParam param = AutoMatchServiceHelper.getCommonParam(txParam);		
		boolean doExecute = Boolean.parseBoolean(param.getString(AutoMatchServiceHelper.DOEXECUTE));
		if(doExecute) {
			List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(param);
			// A false result means the details could not be taken, so Try throws and the match
			// does not reach confirm.
			if (!AutoMatchServiceHelper.lockOrReleaseTransDetails(doExecute, autoMatchInfoList)) {
				throw new KDException(BosErrorCode.systemError,
		                ResManager.loadKDString("所选交易明细或业务单据已被其他操作锁定，请重新选择。", "HandSelectBillPlugin_5", "fi-cas-formplugin"));
			}
		}
	}

	@Override
	public DtxResponse confirm(Object txParam, Object lastReturn) throws Exception {
		CommonParam param = AutoMatchServiceHelper.getCommonParam(txParam);		
		boolean doExecute = Boolean.parseBoolean(param.getString(AutoMatchServiceHelper.DOEXECUTE));
		if(doExecute) {
			// The update reads the raw txParam rather than the parsed list, so the list is built
			// afterwards only to release what Try took.
			AutoMatchServiceHelper.updateTransDetails(txParam);
			List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(param);
			AutoMatchServiceHelper.lockOrReleaseTransDetails(!doExecute, autoMatchInfoList);
		} else {
			AutoMatchServiceHelper.cancelTransDetails(txParam);
		}
		return null;
	}

	@Override
	public void cancel(Object txParam) throws Exception {
		CommonParam param = AutoMatchServiceHelper.getCommonParam(txParam);		
		boolean doExecute = Boolean.parseBoolean(param.getString(AutoMatchServiceHelper.DOEXECUTE));
		if(doExecute) {
			List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(param);
			// The release is the same false-flag call confirm makes; it is skipped when DOEXECUTE
			// is false, because Try took nothing then.
			AutoMatchServiceHelper.lockOrReleaseTransDetails(!doExecute, autoMatchInfoList);
		}
	}	
}
