// Stand-in for the platform's filter search event: the filters, the raw filter values and the clicked column.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterParameter filterParameter;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final Map<String, List<Object>> currentCommonFilter;

    public SearchClickEvent(Object source, FilterParameter filterParameter,
            Map<String, List<Map<String, List<Object>>>> filterValues, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.filterParameter = filterParameter;
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
