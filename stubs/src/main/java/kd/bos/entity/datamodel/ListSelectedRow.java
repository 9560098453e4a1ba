// Stand-in for the platform's selected list row: its primary key, main org and row index.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final long mainOrgId;
    private final int rowKey;

    public ListSelectedRow(Object primaryKeyValue, long mainOrgId, int rowKey) {
        this.primaryKeyValue = primaryKeyValue;
        this.mainOrgId = mainOrgId;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public long getMainOrgId() {
        return mainOrgId;
    }

    public int getRowKey() {
        return rowKey;
    }
}
