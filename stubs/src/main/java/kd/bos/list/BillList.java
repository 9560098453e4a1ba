// Stand-in for the platform's bill list control: the rows of the bill that pass the list's filters, and the selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.control.Control;
import kd.bos.host.Query;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String billFormId;
    private final List<QFilter> listFilters = new ArrayList<>();
    private QFilter filter;
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The filters the list was opened and set up with. */
    public List<QFilter> getListFilters() {
        return listFilters;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** Reads the rows again from the store; the selection is cleared. */
    public void refresh() {
        rows.clear();
        List<QFilter> all = new ArrayList<>(listFilters);
        all.add(filter);
        rows.addAll(Query.objects(billFormId, all.toArray(new QFilter[0]), null, 0));
        clearSelection();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void clearSelection() {
        selectedRows.clear();
        currentRow = null;
    }

    /** Selects the rows with these primary keys; the last becomes the current row. */
    public void selectRowsByPk(Object... pks) {
        clearSelection();
        for (Object pk : pks) {
            for (int i = 0; i < rows.size(); i++) {
                if (QFilter.same(rows.get(i).getPkValue(), pk)) {
                    selectRows(i);
                }
            }
        }
    }

    public void selectRows(int row) {
        if (row < 0 || row >= rows.size()) {
            return;
        }
        DynamicObject obj = rows.get(row);
        Object org = obj.get("org_id") != null ? obj.get("org_id") : obj.get("company_id");
        currentRow = new ListSelectedRow(obj.getPkValue(), DynamicObject.toLong(org), row);
        selectedRows.add(currentRow);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public List<ListRowClickListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
