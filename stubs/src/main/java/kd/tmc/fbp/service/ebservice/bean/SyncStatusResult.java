// Replacement of the shared treasury library's pay-status sync answer of the source app.
package kd.tmc.fbp.service.ebservice.bean;

public class SyncStatusResult {
    private Boolean success;
    private String errMsg;
    private Long payBillId;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }
}
