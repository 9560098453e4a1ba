/*
 * Wraps a ListShowParameter and edits it in place, so every change applies to the object the
 * caller passed in.
 */
package kd.tmc.bei.common.helper;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 列表打开参数包装:覆盖列表过滤条件,按父页面设置打开方式
 */
public class LspWapper {
    private final ListShowParameter listShowParameter;

    public LspWapper(ListShowParameter listShowParameter) {
        this.listShowParameter = listShowParameter;
    }

    /**
     * 以给定条件替换列表原有的过滤条件
     */
    public void coverFilters(List<QFilter> filters) {
        // Clears and refills the existing filter list instead of replacing it, so any filters set
        // earlier are lost and only the given ones remain.
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.clear();
        qFilters.addAll(filters);
    }

    /**
     * 列表在父页面所在的页面中打开
     */
    public void setStyleWithParentView(IFormView parentView) {
        listShowParameter.setParentPageId(parentView.getPageId());
    }
}
