// Stand-in for the platform's event that sets a list's filters; the list is live and plug-ins add to it.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The filter of the list's main org column; the stand-in lists have none. */
    public QFilter getMainOrgQFilter() {
        return null;
    }

    /** The stand-in lists keep their own order. */
    public void setOrderBy(String orderBy) {
    }
}
