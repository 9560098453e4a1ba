/*
 * A TCC participant whose Try and cancel do nothing. All the work happens in confirm, which reads
 * the DOEXECUTE flag from the transaction parameter and either updates or cancels the bank
 * journals listed in it.
 */
package kd.tmc.bei.service;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;

public class AutoMatchBankJournalTCCService extends TCCAdapterService {
	@Override
	public void Try(Object txParam) throws Exception {
	}

	@Override
	public DtxResponse confirm(Object txParam, Object lastReturn) throws Exception {
		CommonParam param = AutoMatchServiceHelper.getCommonParam(txParam);		
		// Boolean.parseBoolean returns false for null or any text other than "true", so a missing
		// flag takes the cancel branch.
		boolean doExecute = Boolean.parseBoolean(param.getString(AutoMatchServiceHelper.DOEXECUTE));
		if(doExecute) {
			AutoMatchServiceHelper.updateBankJournals(AutoMatchServiceHelper.getAutoMatchInfoList(param));
		} else {
			AutoMatchServiceHelper.cancelBankJournals(AutoMatchServiceHelper.getAutoMatchInfoList(param));
		}
		return null;
	}

	@Override
	public void cancel(Object txParam) throws Exception {
	}	
}
