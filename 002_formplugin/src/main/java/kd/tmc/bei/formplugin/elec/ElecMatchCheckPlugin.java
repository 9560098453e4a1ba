/*
 * Builds a check page that lists, for each company bank account and business date, counts and
 * debit/credit totals of transaction details and electronic receipts, and lets the user view,
 * download or match receipts from it. When the filter container first initializes, filters are
 * built from the column defaults. On a search click they are rebuilt from the clicked values, and
 * the bank and account combo boxes cascade from the chosen company. Both paths store the
 * serialized filters in the page cache under "qfilters" and then call fillPageData, which queries
 * ElecMatchCheckHelper once per day in the date range and refills the entry grid. Toolbar
 * operations open the receipt list, a download dialog whose close callback runs the sync
 * operation, or a match dialog.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.helper.ElecMatchCheckHelper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.TmcTradeFilterPlugin;

public class ElecMatchCheckPlugin extends TmcTradeFilterPlugin implements ItemClickListener {

    private static final Log logger = LogFactory.getLog(ElecMatchCheckPlugin.class);
    /**
     * Set on each filter container init and read by every search click to reach the common filter
     * columns, so init must have run before any search.
     */
    protected FilterContainerInitArgs initArgs;

    @Override
    public void initialize() {

        super.initialize();

        // Binds the container to the electronic receipt form so its filter columns come from that
        // form, then registers both handlers as method references on this instance.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setBillFormId("bei_elecreceipt");
        filterContainer.addFilterContainerInitListener(this::filterContainerInit);
        filterContainer.addSearchClickListener(this::filterSearchClickEvent);
    }

    public void filterContainerInit(FilterContainerInitEvent event) {

        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        // Drops the match-flag and credit/debit columns through the iterator, which allows removal
        // during traversal; this runs on every init, whatever the page cache holds.
        for (Iterator<FilterColumn> columnIterator = event.getCommonFilterColumns().iterator(); columnIterator.hasNext();) {
            String fieldName = columnIterator.next().getFieldName();
            if ("ismatch".equals(fieldName) || "creditdebitflag".equals(fieldName)) {
                columnIterator.remove();
            }
        }

        this.initArgs = args;
        IPageCache pageCache = this.getPageCache();
        // The grid is loaded from defaults only while the "isPageOpen" cache entry is empty;
        // otherwise only the column removal above takes effect.
        if (EmptyUtil.isEmpty(pageCache.get("isPageOpen"))) {
            super.filterContainerInit(args);
            List<String> qFilterStrList = new ArrayList<>(8);
            for (FilterColumn filterColumn : event.getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                List<Object> defaultValues = commonFilterColumn.getDefaultValues();
                // Default values are parsed as long ids and a null becomes 0, so defaults "100"
                // and null yield [100, 0]; a value that is not numeric throws
                // NumberFormatException.
                List<Long> longDefaultValues = defaultValues.stream().map(value -> value == null ? 0L : Long.parseLong(value.toString())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(longDefaultValues)) {
                    continue;
                }
                // Display fields are mapped to their id properties because the queries filter by
                // id; for bizdate the default values are not used and the filter always starts at
                // the current date.
                switch (fieldName) {
                    case "company.name":
                        qFilterStrList.add(new QFilter("company.id", "in", longDefaultValues).toSerializedString());
                        break;
                    case "bank.bank_cate.name":
                        qFilterStrList.add(new QFilter("bank.bank_cate.id", "in", longDefaultValues).toSerializedString());
                        break;
                    case "accountbank.bankaccountnumber":
                        qFilterStrList.add(new QFilter("accountbank.id", "in", longDefaultValues).toSerializedString());
                        break;
                    case "bizdate":
                        qFilterStrList.add(new QFilter("bizdate", ">=", DateUtils.getCurrentDate()).toSerializedString());
                        break;
                }
            }
            // Cached before the no-argument fillPageData call because that overload reads its
            // filters back from this same cache entry.
            pageCache.put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
            this.fillPageData();
        }
    }

    public void filterSearchClickEvent(SearchClickEvent event) {

        // Only bizdate conditions are taken from the container's own QFilters, at top level and
        // one nest level down; company, bank and account conditions are rebuilt below from the raw
        // filter values.
        List<QFilter> qFilterList = new ArrayList<>(16);
        for (QFilter qFilter : event.getFilterParameter().getQFilters()) {
            logger.info("proper[{}],value:[{}]",qFilter.getProperty(),qFilter.toString());
            addFilterWithNest("bizdate", qFilter, qFilterList);
        }

        Map<String, List<Map<String, List<Object>>>> filtervalue = event.getFilterValues();
        List<Map<String, List<Object>>> customfilterList = filtervalue.get("customfilter");
        List<Map<String, List<Object>>> fastfilter = filtervalue.get("fastfilter");
        // 将过滤条件转为map
        Map<String, List<Object>> customfilterMap = new HashMap<>(16);
        if (customfilterList != null) {
            for (Map<String, List<Object>> map : customfilterList) {
                // A single empty-string value means the column was cleared, so that field gets no
                // map entry; every entry here is expected to carry both "Value" and "FieldName".
                if (map.get("Value").size() == 1 && StringUtils.equals("", map.get("Value").get(0).toString())) {
                    continue;
                }
                // 查询字段与过滤条件值map
                customfilterMap.put(map.get("FieldName").get(0).toString(), map.get("Value"));
            }
        }
        String clickFieldName;
        // Cascades a parent change downward: a new company clears both bank category and account,
        // and a new bank category clears the account, by mapping them to null so the checks below
        // treat them as empty.
        if (event.getCurrentCommonFilter() != null) {
            clickFieldName = ((List<?>) event.getCurrentCommonFilter().get("FieldName")).get(0).toString();
            switch (clickFieldName) {
                case "company.id":
                    customfilterMap.put("bank.bank_cate.id",null);
                    customfilterMap.put("accountbank.id",null);
                    break;
                case "bank.bank_cate.id":
                    customfilterMap.put("accountbank.id",null);
                    break;
                    default:break;
            }
        }

        // Both inherited selections are set from the clicked values before the combo lists are
        // rebuilt below.
        selectedOrgIdList = customfilterMap.get("company.id");
        selectedBankIdList = customfilterMap.get("bank.bank_cate.id");
        // 根据选中的组织id list, 初始化选中的银行账号下拉框
        initAccountBanks(customfilterMap.get("company.id"));
        // 根据选中的组织id list, 初始化选中的开户银行下拉框
        List<ComboItem> bankCateItems = initBankItemsList();
        List<ComboItem> bankNumberItems = initAcctItemsList();


        // Empties the custom filter values held in the event's map; the column defaults set in the
        // loop below carry the selections instead.
        filtervalue.put("customfilter",new ArrayList<>());
        for (FilterColumn filterColumn : initArgs.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            switch (fieldName) {
                case "company.name":
                    // The company column's defaults follow the current selection, and any
                    // non-empty selection becomes an "in" filter on company.id.
                    if (EmptyUtil.isEmpty(customfilterMap.get("company.id"))) {
                        commonFilterColumn.setDefaultValues(new ArrayList<>());
                    } else {
                        commonFilterColumn.setDefaultValues(customfilterMap.get("company.id"));
                    }
                    if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues())) {
                        List<Object> listObj = commonFilterColumn.getDefaultValues();
                        List<Long> listLong = listObj.stream().map(value -> value == null ? 0L : Long.parseLong(value.toString())).collect(Collectors.toList());
                        qFilterList.add(new QFilter("company.id", "in", listLong));
                    }
                    break;
                case "bank.bank_cate.name":
                    // Each search replaces the bank category items with the freshly built list.
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(bankCateItems);
                    if (EmptyUtil.isEmpty(customfilterMap.get("bank.bank_cate.id"))) {
                        // With no selection, a mandatory column defaults to the first combo item
                        // and any other column to a single blank value. For example, a mandatory
                        // column with items [A, B] defaults to A and filters bank.bank_cate.id in
                        // [A's id].
                        if (commonFilterColumn.isMustInput() && bankCateItems.size() > 0) {
                            commonFilterColumn.setDefaultValues(new Object[]{bankCateItems.get(0).getValue()});
                        } else {
                            commonFilterColumn.setDefaultValues(new Object[]{""});
                        }
                    } else {
                        commonFilterColumn.setDefaultValues(customfilterMap.get("bank.bank_cate.id"));
                    }
                    // Only the first default is tested, so the single blank default from above
                    // adds no filter.
                    if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues().get(0))) {
                        List<Object> listObj = commonFilterColumn.getDefaultValues();
                        List<Long> listLong = listObj.stream().map(value -> value == null ? 0L : Long.parseLong(value.toString())).collect(Collectors.toList());
                        qFilterList.add(new QFilter("bank.bank_cate.id", "in", listLong));
                    }
                    break;
                case "accountbank.bankaccountnumber":
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(bankNumberItems);
                    // Same rule as bank category: no selection picks the first account item for a
                    // mandatory column, otherwise a blank default that adds no filter.
                    if (EmptyUtil.isEmpty(customfilterMap.get("accountbank.id"))) {
                        if (commonFilterColumn.isMustInput() && bankNumberItems.size() > 0) {
                            commonFilterColumn.setDefaultValues(new Object[]{bankNumberItems.get(0).getValue()});
                        } else {
                            commonFilterColumn.setDefaultValues(new Object[]{""});
                        }
                    } else {
                        commonFilterColumn.setDefaultValues(customfilterMap.get("accountbank.id"));
                    }
                    if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues().get(0))) {
                        List<Object> listObj = commonFilterColumn.getDefaultValues();
                        List<Long> listLong = listObj.stream().map(value -> value == null ? 0L : Long.parseLong(value.toString())).collect(Collectors.toList());
                        qFilterList.add(new QFilter("accountbank.id", "in", listLong));
                    }
                    break;
                case "bizdate":
                    // Keeps the chosen dates shown in the column; the date conditions themselves
                    // came from the QFilters at the top of this method.
                    commonFilterColumn.setDefaultValues(customfilterMap.get("bizdate"));
                    break;
                    default:break;
            }
        }
        // Each fast-filter entry uses only its first value and becomes a contains match on the
        // account number, so "6222" yields like "%6222%".
        if (!EmptyUtil.isEmpty(fastfilter)) {
            for (Map<String, List<Object>> map : fastfilter) {
                List<Object> values = map.get("Value");
                if (null != values && values.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append('%').append(values.get(0)).append('%');
                    qFilterList.add(new QFilter("accountbank.bankaccountnumber", "like", sb.toString()));
                }
            }
        }
        // The same filters are cached as strings and used directly, so a later refresh through the
        // no-argument overload reproduces this query.
        List<String> qFilterStrList = qFilterList.stream().map(t -> t.toSerializedString()).collect(Collectors.toList());
        this.getPageCache().put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
        this.fillPageData(qFilterList);
    }

    public void fillPageData() {
        // Requires that "qfilters" was cached earlier by either filter handler.
        this.fillPageData(this.getQFilterFromPagCache());
    }

    public void fillPageData(List<QFilter> qFilters) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 检查是否需要补充组织过滤条件
        this.checkAddOrg(qFilters);
        List<QFilter> accountbankQFilters = new ArrayList<>(16);
        // 确保设置默认为当天的时间
        Date startDate = DateUtils.getDataFormat(new Date(),true);
        // 先设置为开始时间, 若页面设置了有结束时间, 则更新结束时间
        Date endDate = startDate;
        // Splits the filters: bizdate conditions only move the date range, while all others are
        // kept for the per-day receipt query.
        List<QFilter> noDateFilter = new ArrayList<>(qFilters.size());
        for (QFilter qFilter : qFilters) {
            logger.info("comm filter: " + qFilter.toString());
            String property = qFilter.getProperty();
            // 过滤时间时, 若包含 ">=" , "<" , "<=" , 则需要单独处理
            if ("bizdate".equals(property)) {
                // Only ">=", "<" and "<=" move the range; other operators on bizdate leave it at
                // today. For example, ">= day 1" with "< day 4" gives start day 1 and end day 3,
                // so three days are queried.
                Date filterDate = (Date) qFilter.getValue();
                if (">=".equals(qFilter.getCP())) {
                    startDate = filterDate;
                } else if ("<".equals(qFilter.getCP())) {
                    // 不含该日, 结束时间取前一天
                    endDate = DateUtils.getLastDay(filterDate,1);
                } else if ("<=".equals(qFilter.getCP())) {
                    endDate = filterDate;
                }
            } else {
                // 储存其他过滤条件
                noDateFilter.add(qFilter);
            }

            // Builds a second filter set for the bank account query: company and bank category
            // conditions are reused as they are, while account id and number conditions are
            // rebuilt on "id" and "bankaccountnumber" without the accountbank prefix.
            switch (property) {
                case "company.id":
                case "bank.bank_cate.id":
                    accountbankQFilters.add(qFilter);
                break;
                case "accountbank.id":
                    accountbankQFilters.add(new QFilter("id","in",qFilter.getValue()));
                break;
                case "accountbank.bankaccountnumber":
                    accountbankQFilters.add(new QFilter("bankaccountnumber","like",qFilter.getValue()));
                break;
                    default:break;
            }
        }
        // 结束时间不能大于当前时间
        Date today = DateUtils.getDataFormat(new Date(),true);
        // Clamps the end to today; if the start is still after the end, the loop below never runs
        // and the grid is emptied.
        endDate = endDate.after(today) ? today : endDate;
        List<Map<String,Object>> allBalanceRecord = new ArrayList<>(16);
        // One helper call per day, each with a fresh copy of the non-date filters plus that day's
        // equality condition, so conditions from earlier days do not pile up; a three-day range
        // makes three calls.
        while (startDate.compareTo(endDate) <= 0) {
            List<QFilter> dateFilter = new ArrayList<>(noDateFilter);
            dateFilter.add(new QFilter("bizdate", "=", startDate));
            // andFilter needs non-empty lists; the date list always holds at least the day's
            // condition.
            allBalanceRecord.addAll(ElecMatchCheckHelper.getAllElecRecord(startDate, andFilter(accountbankQFilters), andFilter(dateFilter)));

            startDate = DateUtils.getNextDay(startDate, 1);
        }

        // Old rows are deleted first, and the new rows are created between beginInit and endInit
        // before updateView pushes the entry to the client.
        model.deleteEntryData("entryentity");
        model.beginInit();
        // The field order added here must match the value order in each addRow array below; a key
        // missing from a record map gives a null cell.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("company");
        vs.addField("accountbank");
        vs.addField("bank");
        vs.addField("currency");
        vs.addField("bizdate");
        vs.addField("detailcount");
        vs.addField("detailmatchcount");
        vs.addField("detaildebittotal");
        vs.addField("detailcredittotal");

        vs.addField("eleccount");
        vs.addField("elecmatchcount");
        vs.addField("elecdebittotal");
        vs.addField("eleccredittotal");

        vs.addField("debitbalance");
        vs.addField("creditbalance");

        vs.addField("checkresult");
        vs.addField("checkresultdesc");

        for (Map<String, Object> data : allBalanceRecord) {

            vs.addRow(new Object[] {
                    data.get("company"),
                    data.get("accountbank"),
                    data.get("bank"),
                    data.get("currency"),
                    data.get("bizdate"),
                    data.get("detailcount"),
                    data.get("detailmatchcount"),
                    data.get("detaildebittotal"),
                    data.get("detailcredittotal"),
                    data.get("eleccount"),
                    data.get("elecmatchcount"),
                    data.get("elecdebittotal"),
                    data.get("eleccredittotal"),
                    data.get("debitbalance"),
                    data.get("creditbalance"),
                    data.get("checkresult"),
                    data.get("checkresultdesc")
            });
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 在过滤结果的扁平结构和树形结构中获取需要的条件
     */
    private void addFilterWithNest(String key, QFilter qFilter, List<QFilter> qFilterList) {

        // Matches are copied into new QFilter objects with the same property, operator and value
        // rather than reused.
        if (key.equals(qFilter.getProperty())) {
            qFilterList.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
        }
        // Only the nests returned by getNests(true) are checked; nests inside those nests are not
        // visited.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (!CollectionUtils.isEmpty(nests)) {
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestFilter = nest.getFilter();
                if (key.equals(nestFilter.getProperty())) {
                    qFilterList.add(new QFilter(nestFilter.getProperty(), nestFilter.getCP(), nestFilter.getValue()));
                }
            }
        }
    }

    private QFilter andFilter(List<QFilter> filters) {
        // The list must hold at least one filter; the first copy receives each later copy through
        // and(), so the and() calls act on copies rather than on the caller's filters.
        QFilter first = filters.get(0).copy();
        for (int i = 1; i < filters.size(); i++) {
            first.and(filters.get(i).copy());
        }
        return first;
    }

    /**
     * 过滤条件中如果没有组织, 则增加数据权限所限制的组织
     */
    private void checkAddOrg(List<QFilter> qFilters) {
        // Applies only when no company filter is present: the current user's authorized
        // organizations for bei_bankbalance, under the given permission item, are added as an "in"
        // filter; with none authorized, nothing is added.
        boolean hasOrg = qFilters.stream().anyMatch(t -> "company.id".equals(t.getProperty()));
        if (!hasOrg) {
            DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), "bei_bankbalance", "47150e89000000ac");
            if (!CollectionUtils.isEmpty(orgList)) {
                List<Long> idList = OrgHelper.getIdList(orgList);
                qFilters.add(new QFilter("company.id", "in", idList));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();

        // Dispatches on the operation key; "refresh" reloads with the cached filters, so it shows
        // the result of the last search.
        if ("viewelec".equals(operateKey)) {
            // 查看电子回单
            IDataModel model = this.getModel();
            // Uses the entry's current row, which showElecViewForm expects to be non-null.
            DynamicObject row = model.getEntryRowEntity("entryentity", model.getEntryCurrentRowIndex("entryentity"));
            showElecViewForm(row);
        } else if ("syncelec".equals(operateKey)) {
            // 同步电子回单
            this.showSyncElecForm();
        } else if ("matchelec".equals(operateKey)) {
            // 匹配电子回单
            this.showMatchElecForm();
        } else if("refresh".equals(operateKey)) {
            // 刷新明细
            this.fillPageData();
        }
    }

    /**
     * 展示该日期和银行账户所关联的电子回单列表
     * @param row 不为空
     */
    private void showElecViewForm(DynamicObject row) {
        int elecCount = row.getInt("eleccount");
        // A row with no receipts stops here with a tip instead of opening an empty list.
        if (elecCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("无电子回单", "ElecMatchCheckPlugin_1",
                    "tmc-bei-formplugin", new Object[0]));
            return;
        }
        Long company = row.getLong("company.id");
        // Account id and date are passed as custom parameters for the opened receipt list, the
        // date formatted as yyyy-MM-dd, with setDefaultFilters set to false.
        String accountbank = String.valueOf(row.getLong("accountbank.id"));
        Date bizdate = row.getDate("bizdate");
        String bizdateStr = DateUtils.formatString(bizdate, "yyyy-MM-dd");

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bei_elecreceipt");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setCustomParam("setDefaultFilters", false);
        showParameter.setCustomParam("company.id", company.toString());
        showParameter.setCustomParam("accountbank.id", accountbank);
        showParameter.setCustomParam("bizdate", bizdateStr);

        this.getView().showForm(showParameter);
    }

    /**
     *  同步电子回单 动态表单
     */
    private void showSyncElecForm() {

        EntryGrid entry = this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        // More than one selected row is refused; with no selection the dialog opens without preset
        // values.
        if (Objects.nonNull(rows) && rows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理!", "ElecMatchCheckPlugin_0",
                    "tmc-bei-formplugin", new Object[0]));
            return;
        }

        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("bei_synelecreceipt");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        // The action id given here is the one closedCallBack checks before it runs the sync.
        showForm.setCloseCallBack(new CloseCallBack(this,"bei_synelecreceipt"));
        // 单条数据 , 默认设置执行参数
        if (Objects.nonNull(rows) && 1 == rows.length) {
            IDataModel model = this.getModel();
            DynamicObject row = model.getEntryRowEntity("entryentity", rows[0]);
            DynamicObject account = row.getDynamicObject("accountbank");
            // For a single row both dates are preset to that row's date, while the account is
            // preset only when its issetbankinterface flag is true.
            boolean isBankInterface = account.getBoolean("issetbankinterface");
            // 日期
            Date date = row.getDate("bizdate");
            String dateStr = DateUtils.formatString(date, "yyyy-MM-dd");
            showForm.setCustomParam("startdate", dateStr);
            showForm.setCustomParam("enddate", dateStr);
            // 银行账号
            if (isBankInterface) {
                long accountId = row.getDynamicObject("accountbank").getLong("id");
                showForm.setCustomParam("accountbank", String.valueOf(accountId));
            }
        }
        this.getView().showForm(showForm);
    }


    /**
     * 同步电子回单对话框返回所选账户与日期后执行同步
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Return data may be null when the dialog closes without data, which the check below
        // handles; the sync runs only for this action id and a "close" flag.
        Map<String, Object> map = (Map<String, Object>) event.getReturnData();
        if ("bei_synelecreceipt".equals(event.getActionId()) && map != null && "close".equals(map.get("close"))) {
            List<Object> accId = (List<Object>) map.get("accId");
            if (EmptyUtil.isNoEmpty(accId)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("startdate", DateUtils.formatString((Date) map.get("startdate"), "yyyy-MM-dd"));
                option.setVariableValue("enddate", DateUtils.formatString((Date) map.get("enddate"), "yyyy-MM-dd"));
                // Loads the returned ids as am_acctbank_schedule objects and runs the "sync"
                // operation of bei_synelecreceipt with the dates passed as yyyy-MM-dd variables.
                OperationServiceHelper.executeOperate("sync", "bei_synelecreceipt", BusinessDataServiceHelper.load(accId.toArray(),
                        EntityMetadataCache.getDataEntityType("am_acctbank_schedule")), option);
            }
            // The success tip is shown whenever the dialog returns "close", even when no account
            // ids came back.
            this.getView().showSuccessNotification(ResManager.loadKDString("已开始下载电子回单，请稍后查看。", "ElecMatchCheckPlugin_2", "tmc-bei-formplugin", new Object[0]));
        }
    }

    /**
     *  匹配电子回单
     */
    private void showMatchElecForm() {

        Set<Long> sendIds = new HashSet<>(16);
        Set<Long> accountbanks = new HashSet<>(16);

        EntryGrid entry = this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        IDataModel model = this.getModel();
        // 选中行为空 ,  取所有entry行数据
        List<DynamicObject> selected;
        // With no selected rows, every entry row is taken into account.
        if (rows == null || rows.length == 0) {
            selected = model.getEntryEntity("entryentity");
        } else {
            // 选中entry行数据
            selected = new ArrayList<>(rows.length);
            for (int idx : rows) {
                selected.add(model.getEntryRowEntity("entryentity",idx));
            }
        }

        // 筛选出已匹配数量小于电子回单数量的行对应的电子回单
        Optional<QFilter> receiptOption = selected.stream().filter(t -> t.getLong("eleccount") > t.getLong("elecmatchcount") && Objects.nonNull(t.get("accountbank"))).map(
                t -> new QFilter("accountbank", "=", t.getDynamicObject("accountbank").getPkValue()).and("bizdate", "=",
                        t.get("bizdate"))).reduce((left, right) -> left.or(right));

        if (!receiptOption.isPresent()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单据全部已匹配交易明细的数据，请重新选择。", "ElecReceiptFileList_0", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        // Loads only id, accountbank and ismatch, then keeps just unmatched receipts, because a
        // qualifying row's date can still return only matched ones.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bei_elecreceipt", "id,accountbank,ismatch", receiptOption.get().toArray());
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : objs) {
            if (!obj.getBoolean("ismatch")) {
                list.add(obj);
                sendIds.add((Long) obj.getPkValue());
            }
        }
        if (sendIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单据全部已匹配交易明细的数据，请重新选择。", "ElecReceiptFileList_0", "tmc-bei-formplugin", new Object[0]));
            return;
        }

        FormShowParameter showForm = new FormShowParameter();
        // Collects the distinct account ids of the unmatched receipts.
        for (DynamicObject obj : list) {
            DynamicObject accountbank = obj.getDynamicObject("accountbank");
            if (accountbank != null) {
                accountbanks.add((Long) accountbank.getPkValue());
            }
        }
        // Receipt ids and account ids are passed to the match dialog as JSON arrays of longs.
        String idsJson = JSON.toJSONString(sendIds);
        String accountbanksJson = JSON.toJSONString(accountbanks);
        showForm.setCustomParam("ids", idsJson);
        showForm.setCustomParam("accountbanks", accountbanksJson);
        showForm.setFormId("bei_receiptmatch");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showForm);
    }
}
