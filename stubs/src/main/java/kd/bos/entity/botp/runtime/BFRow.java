// Stand-in for the platform's bill-flow row: one linked bill.
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final String entityNumber;
    private final Long billId;

    public BFRow(String entityNumber, Long billId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBillId() {
        return billId;
    }
}
