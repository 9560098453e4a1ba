// Stand-in for the fund app's (fca) pay service: takes a bank bill's pay status onto the fund bill it was made from.
package kd.tmc.fca.service;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;

public class PayRpcApiService {

    /** Sets bankpaystatus on the bill and bankpaystatus, bankmsg on each entry named in the info; answers a SyncStatusResult as JSON. */
    public String syncBankBillStatus(String entity, String json) {
        SyncStatusInfo info = JSON.parseObject(json, SyncStatusInfo.class);
        SyncStatusResult result = new SyncStatusResult();
        result.setPayBillId(info.getPayBillId());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getPayBillId(), entity);
        if (bill == null) {
            result.setSuccess(false);
            result.setErrMsg("No " + entity + " " + info.getPayBillId() + ".");
            return JSON.toJSONString(result);
        }
        bill.set("bankpaystatus", info.getBankPayStatus());
        for (SyncStatusDetail detail : info.getDetailList()) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
                if (entry.getLong("id") == detail.getPayBillEntryId()) {
                    entry.set("bankpaystatus", detail.getBankEntryPayStatus());
                    entry.set("bankmsg", detail.getEbStatusMsg());
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        result.setSuccess(true);
        return JSON.toJSONString(result);
    }
}
