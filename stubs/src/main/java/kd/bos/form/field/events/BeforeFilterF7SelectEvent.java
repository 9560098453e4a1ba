// Stand-in for the platform's event before an F7 selection in a filter panel: the field and the filters added.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    private String refEntityId;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        this(source, fieldName);
        this.refEntityId = refEntityId;
    }

    /** The entity the F7 lists. */
    public String getRefEntityId() {
        return refEntityId;
    }

    /** The F7 list's filters (the custom filters added go into the same list). */
    public List<QFilter> getQfilters() {
        return customQFilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
