// Replacement of the shared treasury library's bill list plug-in base: selection and filter helpers over "billlistap".
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {

    protected ListSelectedRowCollection getSelectedRows() {
        BillList list = this.getControl("billlistap");
        return list.getSelectedRows();
    }

    /** The primary key of the (first) selected row; null when none is selected. */
    protected Long getSelectedId() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : DynamicObject.toLong(rows.get(0).getPrimaryKeyValue());
    }

    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            ids.add(DynamicObject.toLong(row.getPrimaryKeyValue()));
        }
        return ids;
    }

    protected ControlFilters getControlFilters() {
        BillList list = this.getControl("billlistap");
        return list.getControlFilters();
    }
}
