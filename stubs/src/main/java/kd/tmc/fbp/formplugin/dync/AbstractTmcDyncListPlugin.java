// Replacement of the shared treasury library's dynamic list form plug-in base: routes the filter panel's init and
// search to the subclass and reads back the filters it cached.
package kd.tmc.fbp.formplugin.dync;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.formplugin.common.TmcTradeFilterPlugin;

public abstract class AbstractTmcDyncListPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this::filterContainerInit);
        filterContainer.addSearchClickListener(this::filterSearchClickEvent);
    }

    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    public void filterSearchClickEvent(SearchClickEvent e) {
    }

    /** The filters cached as "qfilters" (a JSON list of serialized filters); empty when none. */
    protected List<QFilter> getQFilterFromPagCache() {
        return TmcTradeFilterPlugin.fromPageCache(getPageCache());
    }
}
