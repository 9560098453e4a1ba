// Replacement of the shared treasury library's pay-status sync bean: one bank bill's status for the source app.
package kd.tmc.fbp.service.ebservice.bean;

import java.util.List;

import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

public class SyncStatusInfo {
    private String batchSeqId;
    private EBResultStatusCode statusCode;
    private String errMsg;
    private Long bankBillId;
    private Long payBillId;
    private String entityType;
    private String bankPayStatus;
    private List<SyncStatusDetail> detailList;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getBankPayStatus() {
        return bankPayStatus;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }

    public List<SyncStatusDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }
}
