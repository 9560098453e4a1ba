// Replacement of the shared treasury library's gateway bean: one balance statement.
package kd.tmc.fbp.webapi.ebentity.biz.elecbalance;

public class BalanceReconciliationDetail {
    private String reconciliationProtocolNo;
    private String reconciliationNo;
    private String reconciliationYearMonth;
    private String filePath;
    private String uploadFileName;

    public String getReconciliationProtocolNo() {
        return reconciliationProtocolNo;
    }

    public void setReconciliationProtocolNo(String reconciliationProtocolNo) {
        this.reconciliationProtocolNo = reconciliationProtocolNo;
    }

    public String getReconciliationNo() {
        return reconciliationNo;
    }

    public void setReconciliationNo(String reconciliationNo) {
        this.reconciliationNo = reconciliationNo;
    }

    public String getReconciliationYearMonth() {
        return reconciliationYearMonth;
    }

    public void setReconciliationYearMonth(String reconciliationYearMonth) {
        this.reconciliationYearMonth = reconciliationYearMonth;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUploadFileName() {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }
}
