// Stand-in for the platform's form host: one view class for bills, dynamic forms and lists; fires the plug-ins' events.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private final FormShowParameter param;
    private final FormView parent;
    private final String entity;
    private final boolean list;
    private final AbstractFormDataModel model;
    private final IPageCache pageCache;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<FormOperate> operations = new ArrayList<>();
    private final Set<String> hidden = new HashSet<>();
    private final List<QFilter> searchFilters = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.list = param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null;
        this.entity = list ? ((ListShowParameter) param).getBillFormId() : param.getFormId();
        this.model = new AbstractFormDataModel(new DynamicObject(new DynamicObjectType(entity))) {
        };
        this.model.setChangeListener(e -> plugins.forEach(p -> p.propertyChanged(e)));
        this.pageCache = new PageCache(param.getPageId());
    }

    /** Opens a form: creates the plug-ins registered as form.ENTITY and fires the open sequence. */
    static FormView open(FormShowParameter param, FormView parent) {
        FormView view = new FormView(param, parent);
        view.load();
        return view;
    }

    private void load() {
        // a list opened as its own list form (not bos_list) has the plug-ins of that list form
        String formKey = list && param.getFormId() != null && !"bos_list".equals(param.getFormId()) ? param.getFormId() : entity;
        plugins.addAll(Metadata.<AbstractFormPlugin>create("form." + formKey));
        plugins.forEach(p -> p.setView(this));
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        if (list) {
            ((BillList) getControl("billlistap")).setBillFormId(entity);
            setListFilter();
        } else {
            // field default values of the new data, declared as default.FORM=field=value[,...]; [] is an empty multi-select or entry
            for (String d : Metadata.list("default." + entity)) {
                String field = d.substring(0, d.indexOf('='));
                String value = d.substring(d.indexOf('=') + 1);
                if ("[]".equals(value)) {
                    model.getDataEntity().getDynamicObjectCollection(field);
                } else {
                    model.getDataEntity().set(field, "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
                }
            }
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        initFilterContainer();
        if (list) {
            ((BillList) getControl("billlistap")).refresh();
        }
        plugins.forEach(p -> p.beforeBindData(e));
        if (!list) {
            // lists placed on a form (billlist.KEY=entity) show their rows when the form binds
            controls.values().stream().filter(c -> c instanceof BillList && ((BillList) c).getBillFormId() != null)
                    .forEach(c -> ((BillList) c).refresh());
        }
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** The list's filters: those it was opened with and those of the last filter-panel search, plus what the plug-ins add in setFilter. */
    private void setListFilter() {
        BillList billList = getControl("billlistap");
        ListShowParameter listParam = (ListShowParameter) param;
        List<QFilter> filters = new ArrayList<>(listParam.getListFilterParameter().getQFilters());
        if (listParam.getListFilterParameter().getFilter() != null) {
            filters.add(listParam.getListFilterParameter().getFilter());
        }
        searchFilters.forEach(f -> filters.add(f.copy()));
        SetFilterEvent setFilter = new SetFilterEvent(billList, filters);
        listPlugins().forEach(p -> p.setFilter(setFilter));
        billList.getListFilters().clear();
        billList.getListFilters().addAll(filters);
    }

    /** Fires the filter panel's init with the columns declared as filter.ENTITY; for lists also sets the control filters. */
    private void initFilterContainer() {
        Control container = controls.get("filtercontainerap");
        if (!list && container == null) {
            return;
        }
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : Metadata.list("filter." + entity)) {
            CommonFilterColumn column = new CommonFilterColumn();
            column.setFieldName(field);
            columns.add(column);
        }
        FilterContainerInitEvent event = new FilterContainerInitEvent(container != null ? container : this, columns);
        listPlugins().forEach(p -> p.filterContainerInit(new FilterContainerInitArgs(event)));
        if (container instanceof FilterContainer) {
            for (FilterContainerInitListener l : new ArrayList<>(((FilterContainer) container).getInitListeners())) {
                l.filterContainerInit(event);
            }
        }
        if (list) {
            BillList billList = getControl("billlistap");
            for (FilterColumn c : columns) {
                List<Object> values = ((CommonFilterColumn) c).getDefaultValues();
                if (!values.isEmpty()) {
                    billList.getControlFilters().setFilter(c.getFieldName().replaceAll("\\.[^.]+$", ".id"), values);
                }
            }
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                out.add((AbstractListPlugin) p);
            }
        }
        return out;
    }

    /** Runs a user action; a business exception is shown as an error message, as the client would. */
    private boolean act(Runnable action) {
        try {
            action.run();
            return true;
        } catch (KDException ex) {
            showErrorNotification(ex.getMessage());
            return false;
        }
    }

    private Control createControl(String key) {
        Control c;
        String cls = Metadata.get("control." + key);
        if (cls != null) {
            c = Metadata.createOne("control." + key);
        } else if (key.contains("billlist")) {
            c = new BillList();
            ((BillList) c).setBillFormId(Metadata.get("billlist." + key));
        } else if (key.contains("filtercontainer")) {
            c = new FilterContainer();
        } else if (key.startsWith("toolbar") || key.equals("tbmain")) {
            c = new Toolbar();
        } else if (key.contains("progressbar")) {
            c = new ProgressBar();
        } else if (key.startsWith("entry") || key.endsWith("entry")) {
            c = new EntryGrid();
        } else if (key.startsWith("btn") || key.startsWith("bar_")) {
            c = new Button();
        } else {
            c = new BasedataEdit();
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    // ---- IFormView ----

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(open(parameter, this));
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    /**
     * The duration argument is ignored in this stub, which only records the tip as text, whereas
     * the platform keeps the tip on screen for the given milliseconds.
     */
    @Override
    public void showTipNotification(String msg, Integer ms) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    /**
     * As with tips, the milliseconds are dropped here, while the platform uses them as the
     * notification's display time.
     */
    @Override
    public void showSuccessNotification(String msg, Integer ms) {
        showSuccessNotification(msg);
    }

    @Override
    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    /**
     * The message type is ignored in this stub, unlike the platform, which uses it to choose the
     * kind of message box shown.
     */
    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add("message: " + msg + (detail == null ? "" : "\n" + detail));
    }

    /**
     * The options are ignored in this stub, while the platform uses them to choose the confirm
     * box's buttons.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + msg);
        pendingConfirm = listener;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (Boolean.TRUE.equals(visible)) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    /**
     * An empty body: this stub keeps no enabled state, whereas the platform enables or disables
     * the named controls on the client.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
    }

    /**
     * An empty body: nothing is pushed anywhere in this stub, unlike the platform, which sends the
     * model's current values to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Also empty here, while the platform refreshes the named control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the parent's plug-in named in the close callback hears closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        CloseCallBack callBack = param.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.act(() -> callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData)));
        }
    }

    /**
     * An empty body, unlike the platform, which sends the given view's queued actions to the
     * client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation (cancellable; a business exception cancels with its message), then the registered operation on
     * the bill or the selected list rows, then afterDoOperation with its result. A list reads its rows again after refresh and delete.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        operations.add(operate);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (!act(() -> new ArrayList<>(plugins).forEach(p -> p.beforeDoOperation(before))) || before.isCancel()) {
            return null;
        }
        OperationResult result;
        if (list) {
            BillList billList = getControl("billlistap");
            result = OperationServiceHelper.executeOperate(operateKey, entity, billList.getSelectedRows().getPrimaryKeyValues(), operate.getOption());
            if ("refresh".equals(operateKey)) {
                setListFilter();
            }
            if ("refresh".equals(operateKey) || "delete".equals(operateKey)) {
                billList.refresh();
            }
        } else {
            result = OperationServiceHelper.executeOperate(operateKey, entity, new DynamicObject[]{model.getDataEntity()}, operate.getOption());
        }
        if (!result.isSuccess()) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                showErrorNotification(info.getMessage());
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        act(() -> new ArrayList<>(plugins).forEach(p -> p.afterDoOperation(after)));
        return result;
    }

    // ---- what the user does ----

    /** A toolbar item click: beforeItemClick (cancellable), then itemClick, to the listeners of every toolbar. */
    public void clickItem(String itemKey) {
        act(() -> {
            List<ItemClickListener> listeners = new ArrayList<>();
            for (Control c : controls.values()) {
                if (c instanceof Toolbar) {
                    ((Toolbar) c).getItemClickListeners().stream().filter(l -> !listeners.contains(l)).forEach(listeners::add);
                }
            }
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
            for (ItemClickListener l : listeners) {
                l.beforeItemClick(before);
            }
            if (!before.isCancel()) {
                ItemClickEvent click = new ItemClickEvent(this, itemKey);
                listeners.forEach(l -> l.itemClick(click));
            }
        });
    }

    /** A button click to the control's click listeners. */
    public void click(String key) {
        Control c = getControl(key);
        act(() -> {
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(new EventObject(c));
            }
        });
    }

    /** Selects list rows by primary key and fires listRowClick. */
    public void selectRows(Object... pks) {
        selectListRows("billlistap", pks);
    }

    /** Selects rows of the list control with this key by primary key and fires listRowClick. */
    public void selectListRows(String listKey, Object... pks) {
        BillList billList = getControl(listKey);
        billList.selectRowsByPk(pks);
        act(() -> {
            ListRowClickEvent e = new ListRowClickEvent(billList, billList.getSelectedRows());
            for (ListRowClickListener l : new ArrayList<>(billList.getRowClickListeners())) {
                l.listRowClick(e);
            }
        });
    }

    /** Clicks the hyperlink of a list row: the row becomes current and the list plug-ins hear billListHyperLinkClick. */
    public HyperLinkClickArgs clickHyperLink(Object pk) {
        BillList billList = getControl("billlistap");
        billList.selectRowsByPk(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(billList, billList.getCurrentSelectedRowInfo()));
        act(() -> listPlugins().forEach(p -> p.billListHyperLinkClick(args)));
        return args;
    }

    /** Selects entry rows; the last one becomes the current row. */
    public void selectEntryRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        grid.selectRows(rows, rows.length > 0 ? rows[rows.length - 1] : -1);
    }

    /**
     * A filter panel search: the filters it built, the chosen common-filter values by field id, the column the user
     * changed (or null) and a fast-filter text (or null). On a list the chosen values become the panel's values, the
     * plug-ins' setFilter runs again with the search's filters and the rows are read again.
     */
    public void search(List<QFilter> qFilters, Map<String, List<Object>> chosen, String changedField, String fastText) {
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : chosen.entrySet()) {
            Map<String, List<Object>> one = new LinkedHashMap<>();
            one.put("FieldName", Collections.singletonList(e.getKey()));
            one.put("Value", e.getValue());
            custom.add(one);
        }
        values.put("customfilter", custom);
        List<Map<String, List<Object>>> fast = new ArrayList<>();
        if (fastText != null) {
            Map<String, List<Object>> one = new LinkedHashMap<>();
            one.put("FieldName", Collections.singletonList("accountbank.bankaccountnumber"));
            one.put("Value", Collections.singletonList(fastText));
            fast.add(one);
        }
        values.put("fastfilter", fast);
        Map<String, List<Object>> current = null;
        if (changedField != null) {
            current = new LinkedHashMap<>();
            current.put("FieldName", Collections.singletonList(changedField));
        }
        FilterContainer container = getControl("filtercontainerap");
        SearchClickEvent event = new SearchClickEvent(container, new FilterParameter(new ArrayList<>(qFilters)), values, current);
        act(() -> {
            for (SearchClickListener l : new ArrayList<>(container.getSearchListeners())) {
                l.search(event);
            }
        });
        if (list) {
            BillList billList = getControl("billlistap");
            billList.getControlFilters().getFilters().clear();
            chosen.forEach(billList.getControlFilters()::setFilter);
            searchFilters.clear();
            searchFilters.addAll(qFilters);
            act(() -> {
                setListFilter();
                billList.refresh();
            });
        }
    }

    /** Opens the F7 of a filter panel column: fires the panel's and the list plug-ins' before-F7 events; returns its filters. */
    public List<QFilter> filterF7(String fieldName, String refEntityId) {
        FilterContainer container = getControl("filtercontainerap");
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(container, fieldName, refEntityId);
        act(() -> {
            for (BeforeFilterF7SelectListener l : new ArrayList<>(container.getF7Listeners())) {
                l.beforeF7Select(e);
            }
            listPlugins().forEach(p -> p.filterContainerBeforeF7Select(e));
        });
        return e.getQfilters();
    }

    /** Selects a page of a tab control: fires its tab-select listeners. */
    public void selectTab(String key, String tabKey) {
        Tab tab = getControl(key);
        act(() -> {
            for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
                l.tabSelected(new TabSelectEvent(tab, tabKey));
            }
        });
    }

    /** Opens the F7 of a basedata field: fires beforeF7Select and returns the selection list's parameter. */
    public ListShowParameter f7(String key) {
        BasedataEdit edit = getControl(key);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p);
        act(() -> {
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getF7Listeners())) {
                l.beforeF7Select(e);
            }
        });
        return p;
    }

    /** One poll of a progress bar by the client. */
    public int poll(String key) {
        ProgressBar bar = getControl(key);
        int[] percent = {bar.getPercent()};
        act(() -> percent[0] = bar.poll());
        return percent[0];
    }

    /** Answers the last confirm box (the plug-ins read only its callback id). */
    public void confirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        act(() -> l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId())));
    }

    // ---- what the user sees ----

    /** Messages and notifications shown, in order, as "tip: …", "error: …", "success: …", "message: …", "confirm: …". */
    public List<String> getMessages() {
        return messages;
    }

    /** The forms this view opened, in order. */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The operations invoked on this view, in order. */
    public List<FormOperate> getOperations() {
        return operations;
    }

    public FormView lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The rows a list shows. */
    public List<DynamicObject> getListRows() {
        return ((BillList) getControl("billlistap")).getRows();
    }

    @Override
    public String toString() {
        return "FormView" + Arrays.asList(entity, param.getPageId());
    }
}
