// Stand-in for the platform's bill list control: the rows of the bill that pass the list's filters and its filter panel's values, and the selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.control.Control;
import kd.bos.host.Query;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

/**
 * Reads every row that passes the filters from the in-memory store in one query, and turns only
 * the filter panel's reference ids and dates into filters. The platform's list loads its rows page
 * by page from the database.
 */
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
        all.addAll(panelFilters());
        rows.addAll(Query.objects(billFormId, all.toArray(new QFilter[0]), null, 0));
        clearSelection();
    }

    /** The filter panel's values: a reference column (FIELD.id) by its ids, a date column from its first to its last day; other values are not read. */
    private List<QFilter> panelFilters() {
        List<QFilter> out = new ArrayList<>();
        ObjectConverter.DateConverter dates = new ObjectConverter.DateConverter();
        for (Map.Entry<String, List<Object>> e : controlFilters.getFilters().entrySet()) {
            List<Object> values = e.getValue().stream().filter(v -> v != null && !v.toString().isEmpty()).collect(Collectors.toList());
            if (values.isEmpty()) {
                continue;
            }
            Date first = dates.convert(values.get(0));
            Date last = dates.convert(values.get(values.size() - 1));
            if (e.getKey().endsWith(".id")) {
                out.add(new QFilter(e.getKey(), "in", values));
            } else if (first != null && last != null) {
                Calendar end = Calendar.getInstance();
                end.setTime(last);
                end.add(Calendar.DAY_OF_MONTH, 1);
                out.add(new QFilter(e.getKey(), ">=", first).and(new QFilter(e.getKey(), "<", end.getTime())));
            }
        }
        return out;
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
