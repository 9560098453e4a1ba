// Replacement of the shared treasury library's gateway bean: the answer body of a balance-statement query.
package kd.tmc.fbp.webapi.ebentity.biz.elecbalance;

import java.util.List;

public class QueryBalanceReconciliationResponseBody {
    private Boolean fileFlag;
    private List<BalanceReconciliationDetail> receiptInfos;

    public Boolean getFileFlag() {
        return fileFlag;
    }

    public void setFileFlag(Boolean fileFlag) {
        this.fileFlag = fileFlag;
    }

    public List<BalanceReconciliationDetail> getReceiptInfos() {
        return receiptInfos;
    }

    public void setReceiptInfos(List<BalanceReconciliationDetail> receiptInfos) {
        this.receiptInfos = receiptInfos;
    }
}
