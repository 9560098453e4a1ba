/*
 * Backs a page that lists daily bank-balance check results per account and lets users act on
 * selected rows. Filter-container events turn the user's choices into QFilters and serialize them
 * to the page cache under "qfilters". fillPageData reads those filters back, splits out the
 * bizdate range, queries BalanceCheckErrorHelper once per day and rebuilds the entryentity grid.
 * Operations then work on the grid's selected rows: the online balance query passes row indexes to
 * the operation and refills the grid afterwards, while the other keys open detail, import or
 * balance-edit pages. filterContainerInit must run before filterSearchClickEvent, because the
 * latter reads the initArgs it stores.
 */
package kd.tmc.bei.formplugin.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.bei.business.helper.BalanceCheckErrorHelper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.bei.common.property.BankOnLineUpdateInfo;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.TmcTradeFilterPlugin;

/**
 * @description: check detail correct plugin
 * 反查明细纠正
 */

public class CheckDetailCorrectPlugin extends TmcTradeFilterPlugin implements ItemClickListener {

    /**
     * Used to write each incoming filter and each search filter's property and value to the log.
     */
    private static final Log logger = LogFactory.getLog(CheckDetailCorrectPlugin.class);
    /**
     * Set by filterContainerInit and read by filterSearchClickEvent to reach the common filter
     * columns, so a search click is only handled correctly after the container has been
     * initialised.
     */
    protected FilterContainerInitArgs initArgs;

    /**
     * Refills the grid from the cached filters every time data is bound, so the page shows current
     * results on open and on reload.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Uses the filters stored under "qfilters" by filterContainerInit or by an earlier search.
        fillPageData();
    }

    /**
     * @description: 获取选中的银行账户及日期
     */
    private Set<BankOnLineUpdateInfo> getSelectedInfos() {
        // Builds one BankOnLineUpdateInfo per selected row, pairing that row's ids and amounts
        // with a single date range taken from the cached filters. Returns null when no row is
        // selected or no filters are cached.
        IDataModel model = this.getModel();

        EntryGrid entry = this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        if (rows == null || rows.length == 0) {

            return null;
        }
        Date startdate = null;
        Date enddate = null;
        List<QFilter> qFilters = this.getQFilterFromPagCache();
        if (null == qFilters || qFilters.size() == 0) {
            return null;
        }
        // Only bizdate filters are read. The start is the value of the one that is not an end
        // filter. The end is its first nested filter's value, or the day after the current date
        // when it has no nests; an end filter flattened by a search (< or <=) gives the end.
        for (QFilter qFilter : qFilters) {
            if ("bizdate".equals(qFilter.getProperty()) && qFilter.getCP().startsWith("<")) {
                enddate = (Date) qFilter.getValue();
            } else if ("bizdate".equals(qFilter.getProperty())) {
                startdate = (Date) qFilter.getValue();
                if (qFilter.getNests(true) == null || qFilter.getNests(true).size() == 0) {
                    enddate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
                } else {
                    enddate = (Date) qFilter.getNests(true).get(0).getFilter().getValue();
                }
            }
        }
        // Every entry shares the same startdate and enddate. If the cache holds no bizdate filter,
        // both stay null.
        Set<BankOnLineUpdateInfo> filters = new HashSet<>(rows.length);
        for (int index : rows) {
            Long orgId = (Long) model.getValue("org_id", index);
            Long accountbankId = (Long) model.getValue("accountbank_id", index);
            Long bankId = (Long) model.getValue("bank_id", index);
            Long currencyId = (Long) model.getValue("currency_id", index);
            BigDecimal lstbalance = (BigDecimal) model.getValue("lstbalance", index);
            BigDecimal amount = (BigDecimal) model.getValue("amount", index);
            BigDecimal balance = (BigDecimal) model.getValue("balance", index);
            BankOnLineUpdateInfo bankOnLineUpdateInfo = new BankOnLineUpdateInfo(orgId, bankId, accountbankId
                    , currencyId, lstbalance, amount, balance, startdate, enddate);
            // Sets the account id again on top of the constructor call, so the object carries it
            // even if the constructor stores it differently.
            bankOnLineUpdateInfo.setAccountbankId(accountbankId);
            filters.add(bankOnLineUpdateInfo);
        }
        return filters;
    }

    /**
     * @description: 导入明细
     */
    private void showTransDetailQueryFrm() {
        // Opens the list of the bei_betransdetail_imp bill in a new main tab. Nothing is passed
        // from the current selection.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bei_betransdetail_imp");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getPageId();
        this.getView().showForm(showParameter);
    }

    /**
     * @description: 余额修改
     */
    private void modifyDataClick() {
        // Returns early when nothing is selected. getSelectedIdList has already shown the tip in
        // that case.
        List<Long> idList = this.getSelectedIdList();
        if (null == idList || idList.size() == 0) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bei_modifydata");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Set<BankOnLineUpdateInfo> selectedInfos = getSelectedInfos();
        // getSelectedInfos also returns null when no filters are cached. The form still opens,
        // with an empty JSON list instead of a null parameter.
        if (selectedInfos == null) {
            selectedInfos = new HashSet<>();
        }
        List<BankOnLineUpdateInfo> selectedInfoList = new ArrayList<>(selectedInfos);
        // The set is copied to a list before serializing, so the bei_modifydata form receives a
        // JSON array under "selectedInfos".
        showParameter.setCustomParam("selectedInfos", SerializationUtils.toJsonString(selectedInfoList));
        this.getView().showForm(showParameter);
    }

    /**
     * @param operate
     * @return void
     * @description: 银行余额实时查询
     */
    private void balanceOnlineQuery(FormOperate operate) {
        // Runs before the balanceonlinequery operation. Each thrown KDBizException stops the
        // operation and shows its message, so nothing reaches the bank unless every check passes.
        // The selection must hold between one and five rows.
        List<Long> idList = this.getSelectedIdList();
        if (null == idList || idList.size() == 0) {
            throw new KDBizException(new BeiBizResource().getPleaseSelect());
        }

        if (idList.size() > 5) {
            throw new KDBizException(new BeiBizResource().getMaxSelectColInfoMsg());
        }

        EntryGrid entry = this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        StringBuilder noSetBankInterfaceBankNo = new StringBuilder();
        // Collects the account number of each selected row whose account has issetbankinterface
        // false. Every such account is reported together in one message.
        for (int i : rows) {
            DynamicObject accountbank = (DynamicObject) this.getModel().getValue("accountbank", i);
            boolean isSetBankInterface = accountbank.getBoolean("issetbankinterface");
            if (!isSetBankInterface) {
                String bankaccountnumber = accountbank.getString("bankaccountnumber");
                noSetBankInterfaceBankNo.append(bankaccountnumber).append(',');
            }
        }
        if (noSetBankInterfaceBankNo.length() > 0) {
            // Drops the trailing comma: for example "A,B," becomes "A,B" before it is put into the
            // message.
            String no = noSetBankInterfaceBankNo.substring(0, noSetBankInterfaceBankNo.length() - 1);
            throw new KDBizException(String.format(new BeiBizResource().getNotSetBankintErface(), no));
        }
        // The operation receives grid row indexes, not ids, serialized as an Integer array under
        // "selected", and "query" is set to "amount".
        List<Integer> selected = new ArrayList<>(rows.length);
        for (int index : rows) {
            selected.add(index);
            // Each pass overwrites the variable with the indexes added so far. After the last pass
            // it holds every selected index, and with one selected row it holds just that index.
            operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(selected.toArray(new Integer[0])));
            operate.getOption().setVariableValue("query", "amount");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "balanceonlinequery":
                this.balanceOnlineQuery(operate);
                break;
            case "refresh":
                fillPageData();
                break;
            case "modifybalance":
                modifyDataClick();
                break;
            case "importdetail":
                showTransDetailQueryFrm();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, "balanceonlinequery")) {
            fillPageData(); //刷新显示
        } else if (StringUtils.equals(operateKey, "transdetail")) {
            // For "transdetail", the current grid row decides which bei_transdetail records are
            // listed. Company and account go in as custom params, while currency goes in as a list
            // filter.
            List<QFilter> qFilters = new ArrayList<>(2);
            ListShowParameter showParameter = new ListShowParameter();
            IDataModel model = this.getModel();
            DynamicObject row = model.getEntryRowEntity("entryentity", model.getEntryCurrentRowIndex("entryentity"));
            Long company = row.getLong("org.id");
            Long accountbank = row.getLong("accountbank.id");
            Long currency = row.getLong("currency.id");
            Date bizdate = row.getDate("bizdate");
            int count = row.getInt("count");
            if (EmptyUtil.isNoEmpty(company)) {
                showParameter.setCustomParam("company.id", company.toString());
            }
            if (EmptyUtil.isNoEmpty(currency)) {
                qFilters.add(new QFilter("currency.id", QCP.equals, currency));
            }
            if (EmptyUtil.isNoEmpty(accountbank)) {
                showParameter.setCustomParam("accountbank.id", accountbank.toString());
            }
            // A row whose check found no detail records (count 0) only shows a tip, and no list is
            // opened.
            if (count == 0) {
                this.getView().showTipNotification(new BeiBizResource().getNoDetails());
            } else {
                if (Objects.nonNull(bizdate)) {
                    // The date is passed as a yyyy-MM-dd string, not a Date, because custom params
                    // are sent as text here.
                    showParameter.setCustomParam("bizdate", DateUtils.formatString(bizdate, "yyyy-MM-dd"));
                }
                showTemplateEditForm(showParameter, qFilters);
            }
        }
    }

    /**
     * Opens the bei_transdetail list in a new main tab. The given filters are appended to the
     * list's own filter collection, and "source" tells the opened page it came from
     * bei_checkdetailcorrect.
     */
    private void showTemplateEditForm(ListShowParameter showParameter, List<QFilter> qFilters) {
        showParameter.setBillFormId("bei_transdetail");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
        qFiltersCol.addAll(qFilters);
        showParameter.getPageId();
        showParameter.setCustomParam("source", "bei_checkdetailcorrect");
        this.getView().showForm(showParameter);
    }

    /**
     * Reads the "id" field of each selected grid row, in selection order. When nothing is selected
     * it shows a tip and returns null, so callers check for null before using the result.
     */
    protected List<Long> getSelectedIdList() {
        EntryGrid entry = this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "CheckDetailCorrectPlugin_0", "tmc-bei-formplugin", new Object[0]));
            return null;
        }
        List<Long> idList = new ArrayList<>(rows.length);
        for (int index : rows) {
            idList.add((Long) this.getModel().getValue("id", index));
        }
        return idList;
    }

    /**
     * Convenience overload that rebuilds the grid from the filters in the page cache.
     */
    public void fillPageData() {
        fillPageData(this.getQFilterFromPagCache());
    }

    /**
     * @param qFilters
     * @return void
     * @description: 刷新数据表格
     */
    public void fillPageData(List<QFilter> qFilters) {
        // Rebuilds the grid from qFilters. bizdate filters set a day range, and every other filter
        // is kept for the per-day query. Company, bank category and account filters are also
        // turned into filters on the bank-account entity itself. The range starts and ends at
        // today by default and is never allowed to pass today.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // Mutates the given list: when no company.id filter is present, a filter on the orgs the
        // user is authorized for is added, so the account query is limited to those orgs.
        this.checkAddOrg(qFilters);
        List<QFilter> accountbankQFilters = new ArrayList<>(16);
        Date startDate = DateUtils.getDataFormat(new Date(), true);
        Date endDate = startDate;
        List<QFilter> noDateFilter = new ArrayList<>(qFilters.size());
        for (QFilter qFilter : qFilters) {
            logger.info("comm filter: " + qFilter.toString());
            String property = qFilter.getProperty();
            if ("bizdate".equals(property)) {
                // ">=" sets the start. "<" ends on the day before its value, so "< tomorrow" ends
                // today. "<=" ends on its value.
                Date filterDate = (Date) qFilter.getValue();
                if (QCP.large_equals.equals(qFilter.getCP())) {
                    startDate = filterDate;
                } else if (QCP.less_than.equals(qFilter.getCP())) {
                    endDate = DateUtils.getLastDay(filterDate, 1);
                } else if (QCP.less_equals.equals(qFilter.getCP())) {
                    endDate = filterDate;
                }
            } else {
                noDateFilter.add(qFilter);
            }
            // Account filters are re-keyed for the bank-account entity. For example,
            // "accountbank.id in (...)" becomes "id in (...)", and the account-number filter
            // becomes a like on "bankaccountnumber".
            switch (property) {
                case "company.id":
                case "bank.bank_cate.id":
                    accountbankQFilters.add(qFilter);
                    break;
                case "accountbank.id":
                    accountbankQFilters.add(new QFilter("id", QCP.in, qFilter.getValue()));
                    break;
                case "accountbank.bankaccountnumber":
                    accountbankQFilters.add(new QFilter("bankaccountnumber", QCP.like, qFilter.getValue()));
                    break;
                default:
                    break;
            }
        }
        Date today = DateUtils.getDataFormat(new Date(), true);
        // Clamps the end to today. A ">= three days ago" filter with no end therefore queries four
        // days, one helper call per day.
        endDate = endDate.after(today) ? today : endDate;
        List<Map<String, Object>> allBalanceRecord = new ArrayList<>(16);
        // If the start is after the end, the loop does not run and the grid is simply cleared.
        while (startDate.compareTo(endDate) <= 0) {
            // Each day gets a fresh copy of the non-date filters plus "bizdate = that day", so one
            // day's filter never leaks into the next.
            List<QFilter> dateFilter = new ArrayList<>(noDateFilter);
            dateFilter.add(new QFilter("bizdate", QCP.equals, startDate));
            allBalanceRecord.addAll(BalanceCheckErrorHelper.getAllBalanceRecord(startDate,
                    andFilter(accountbankQFilters), andFilter(dateFilter)));
            startDate = DateUtils.getNextDay(startDate, 1);
        }

        // Old rows are deleted first, and rows are added between beginInit and endInit so they are
        // created in one batch.
        model.deleteEntryData("entryentity");
        model.beginInit();

        // The field order here must match the value order in each addRow array below. There are
        // twenty of each, and an extra or missing entry shifts every later column.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField("org");
        vs.addField("bank");
        vs.addField("accountbank");
        vs.addField("currency");
        vs.addField("bizdate");
        vs.addField("count");
        vs.addField("lstbalance");
        vs.addField("amount");
        vs.addField("debittotal");
        vs.addField("credittotal");
        vs.addField("balance");
        vs.addField("result");
        vs.addField("resulttype");
        vs.addField("datasource");
        vs.addField("detailupdatetime");
        vs.addField("balanceupdatetime");
        vs.addField("lstbalanceupdatetime");
        vs.addField("lstdatasource");
        vs.addField("resultinfo");

        for (Map<String, Object> data : allBalanceRecord) {
            // id and resulttype are left null. checkresult fills result, and checkresultdesc fills
            // resultinfo.
            vs.addRow(new Object[]{null,
                    data.get("company"), data.get("bank"), data.get("accountbank"),
                    data.get("currency"), data.get("bizdate"), data.get("count")
                    , data.get("lstbalance"), data.get("amount"), data.get("debittotal"),
                    data.get("credittotal"), data.get("balance"), data.get("checkresult"),
                    null, data.get("datasource"), data.get("detailtime"),
                    data.get("balancetime"), data.get("lstbalancetime"),
                    data.get("lstdatasource"), data.get("checkresultdesc")
            });
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        // The grid is pushed to the client explicitly once the batch is in place.
        this.getView().updateView("entryentity");
    }

    /**
     * @param filters
     * @return kd.bos.orm.query.QFilter
     * @description: and filter list to filter
     */
    private QFilter andFilter(List<QFilter> filters) {
        // ANDs every filter into one, working on copies so that calling and() never alters the
        // caller's filters. filters.get(0) requires a non-empty list.
        QFilter first = filters.get(0).copy();
        for (int i = 1; i < filters.size(); i++) {
            first.and(filters.get(i).copy());
        }
        return first;
    }

    private void checkAddOrg(List<QFilter> qFilters) {
        // The list passed in is changed in place. The grid filters come from a fresh list built by
        // getQFilterFromPagCache, so the added org filter is not written back to the cache.
        boolean hasOrg = qFilters.stream().anyMatch(t -> "company.id".equals(t.getProperty()));
        if (!hasOrg) {
            // Asks for the bank orgs the current user is authorized for, for the bei_bankbalance
            // entity and the given permission item. If none are returned, no org filter is added.
            DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(),
                    "bei_bankbalance", "47150e89000000ac");
            if (!CollectionUtils.isEmpty(orgList)) {
                List<Long> idList = OrgHelper.getIdList(orgList);
                qFilters.add(new QFilter("company.id", QCP.in, idList));
            }
        }
    }

    private void addFilterWithNest(String key, QFilter qFilter, List<QFilter> qFilterList) {
        // Copies the filter, and any filter nested one level inside it, that is on the given key,
        // as a new flat QFilter without nests. A date range held as ">= start" with a nested "<
        // end" therefore becomes two separate filters.
        if (key.equals(qFilter.getProperty())) {
            qFilterList.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
        }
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

    /**
     * 查询按钮触发事件
     *
     * @param event
     */
    public void filterSearchClickEvent(SearchClickEvent event) {
        // Rebuilds the cached filters from a search click. bizdate filters come from the event's
        // QFilters. Company, bank category and account filters come from the column selections and
        // become "in" filters on their ids. Fast-filter text becomes a like on the account number.
        // The list is cached under "qfilters" and the grid is refilled.
        List<QFilter> qFilterList = new ArrayList<QFilter>(16);
        for (QFilter qFilter : event.getFilterParameter().getQFilters()) {
            logger.info("proper[{}],value:[{}]", qFilter.getProperty(), qFilter.toString());
            addFilterWithNest("bizdate", qFilter, qFilterList);
        }
        Map<String, List<Map<String, List<Object>>>> filtervalue = event.getFilterValues();
        List<Map<String, List<Object>>> customfilterList = filtervalue.get("customfilter");
        List<Map<String, List<Object>>> fastfilter = filtervalue.get("fastfilter");
        Map<String, List<Object>> customfilterMap = new HashMap<String, List<Object>>();
        if (customfilterList != null) {
            for (Map<String, List<Object>> map : customfilterList) {
                // A column with no selection reports a single empty string. Such a column is left
                // out of the map, so it counts as unselected.
                if (map.get("Value").size() == 1 && StringUtils.equals("", map.get("Value").get(0).toString())) {
                    continue; // 如果自由维度没选值，自动会加一个空字符串，跳过不处理
                }
                customfilterMap.put(map.get("FieldName").get(0).toString(), map.get("Value"));
            }
        }
        if (event.getCurrentCommonFilter() != null) {
            // 获取触发的字段
            String clickFieldName = ((List<?>) event.getCurrentCommonFilter().get("FieldName")).get(0).toString();
            switch (clickFieldName) {
                case "company.id":// 操作单位
                    customfilterMap.put("bank.bank_cate.id", null); // 银行一定为空
                    customfilterMap.put("accountbank.id", null); // 银行账户一定为空
                    break;
                case "bank.bank_cate.id":// 银行
                    customfilterMap.put("accountbank.id", null); // 银行账户一定为空
                    break;
                default:
                    break;
            }
        }
        // 更新已选中的id集合
        selectedOrgIdList = customfilterMap.get("company.id");
        selectedBankIdList = customfilterMap.get("bank.bank_cate.id");

        // Account choices are reloaded for the selected companies before the bank and account
        // combo items are rebuilt.
        initAccountBanks(customfilterMap.get("company.id")); // 更新银行账户信息
        List<ComboItem> bankCateItems = initBankItemsList();
        List<ComboItem> bankNumberItems = initAcctItemsList();

        // The custom-filter values are emptied here. Each column's default values are set below
        // instead, so the container redraws with them.
        filtervalue.put("customfilter", new ArrayList<Map<String, List<Object>>>());
        for (FilterColumn filterColumn : initArgs.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
            switch (fieldName) {
                case "company.name":// 操作单位
                    // 根据 customfilterMap 过滤一遍
                    if (!EmptyUtil.isEmpty(customfilterMap.get("company.id"))) {
                        commonFilterColumn.setDefaultValues(customfilterMap.get("company.id"));
                    } else {
                        commonFilterColumn.setDefaultValues(new ArrayList<Object>());
                    }
                    if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues())) {
                        List<Object> listObj = commonFilterColumn.getDefaultValues();
                        // A null selection maps to 0L rather than failing the parse.
                        List<Long> listLong = listObj.stream().map(o -> o == null ? 0L : Long.parseLong(o.toString()))
                                .collect(Collectors.toList());
                        qFilterList.add(new QFilter("company.id", QCP.in, listLong));
                    }
                    break;
                case "bank.bank_cate.name":// 银行
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(bankCateItems);
                    if (EmptyUtil.isEmpty(customfilterMap.get("bank.bank_cate.id"))) {
                        // With no selection, a required column defaults to its first combo item.
                        // Otherwise it defaults to an empty string, which makes the check below
                        // skip adding a bank filter.
                        if (commonFilterColumn.isMustInput() && bankCateItems.size() > 0) {
                            commonFilterColumn.setDefaultValues(new Object[]{bankCateItems.get(0).getValue()});
                        } else {
                            commonFilterColumn.setDefaultValues(new Object[]{""});
                        }
                    } else {
                        commonFilterColumn.setDefaultValues(customfilterMap.get("bank.bank_cate.id"));
                    }
                    if (!EmptyUtil.isEmpty(commonFilterColumn.getDefaultValues().get(0))) {
                        List<Object> listObj = commonFilterColumn.getDefaultValues();
                        List<Long> listLong = listObj.stream().map(o -> o == null ? 0L : Long.parseLong(o.toString()))
                                .collect(Collectors.toList());
                        qFilterList.add(new QFilter("bank.bank_cate.id", QCP.in, listLong));
                    }
                    break;
                case "accountbank.bankaccountnumber":// 银行账号
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(bankNumberItems);
                    if (EmptyUtil.isEmpty(customfilterMap.get("accountbank.id"))) {
                        // The same default rule as for the bank column: the first item when the
                        // column must be filled, otherwise an empty string and no account filter.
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
                        List<Long> listLong = listObj.stream().map(o -> o == null ? 0L : Long.parseLong(o.toString()))
                                .collect(Collectors.toList());
                        qFilterList.add(new QFilter("accountbank.id", QCP.in, listLong));
                    }
                    break;
                case "bizdate":// 日期
                    // bizdate only keeps its selection for display. The date filter itself came
                    // from the event's QFilters above.
                    commonFilterColumn.setDefaultValues(customfilterMap.get("bizdate"));
                    break;
                default:
                    break;
            }
        }
        if (!EmptyUtil.isEmpty(fastfilter)) {
            // Only the first value of each fast filter is used, wrapped as %value% for a contains
            // match on the account number.
            for (Map<String, List<Object>> map : fastfilter) {
                List<Object> values = map.get("Value");
                if (null != values && values.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append('%');
                    sb.append(values.get(0));
                    sb.append('%');
                    qFilterList.add(new QFilter("accountbank.bankaccountnumber",
                            QCP.like, sb.toString()));
                }
            }
        }
        // Filters are cached as serialized strings in a JSON list. getQFilterFromPagCache reverses
        // this, and other handlers re-read the same cache.
        List<String> qFilterStrList = qFilterList.stream()
                .map(QFilter::toSerializedString).collect(Collectors.toList());
        this.getPageCache().put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
        fillPageData(qFilterList);
    }

    /**
     * 筛选容器初始化事件
     *
     * @param event 过滤条件
     */
    public void filterContainerInit(FilterContainerInitEvent event) {
        // Kept for later search clicks. The default setup below runs only while the page cache has
        // no "isPageOpen" entry.
        initArgs = new FilterContainerInitArgs(event);
        IPageCache pageCache = this.getPageCache();
        if (EmptyUtil.isEmpty(pageCache.get("isPageOpen"))) {
            super.filterContainerInit(initArgs);
            List<String> qFilterStrList = new ArrayList<>();
            for (FilterColumn filterColumn : event.getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                List<Object> defaultValues = commonFilterColumn.getDefaultValues();
                // Default values are parsed as numbers for the id filters, and a null becomes 0L.
                List<Long> longDefaultValues = defaultValues.stream().map(o -> o == null ? 0L : Long.parseLong(o.toString()))
                        .collect(Collectors.toList());
                switch (fieldName) {
                    case "company.name":
                        qFilterStrList.add(new QFilter("company.id", QCP.in,
                                longDefaultValues).toSerializedString());
                        break;
                    case "bank.bank_cate.name":
                        qFilterStrList.add(new QFilter("bank.bank_cate.id", QCP.in,
                                longDefaultValues).toSerializedString());
                        break;
                    case "accountbank.bankaccountnumber":
                        qFilterStrList.add(new QFilter("accountbank.id", QCP.in,
                                longDefaultValues).toSerializedString());
                        break;
                    // The initial date filter is always ">= current date", whatever the column's
                    // default. With no end filter, fillPageData then shows just today.
                    case "bizdate":
                        qFilterStrList.add(new QFilter("bizdate", QCP.large_equals,
                                DateUtils.getCurrentDate()).toSerializedString());
                        break;
                    default:
                        break;
                }
            }
            pageCache.put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
            // Fills the grid from the filters just cached.
            fillPageData();
        }
    }

    /**
     * 插件初始化事件
     */
    @Override
    public void initialize() {
        super.initialize();
        // Binds the filter container to the bei_bankbalance bill so its columns come from that
        // bill. Both container events are routed to this plugin's handlers.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // 绑定单据标识
        filterContainer.setBillFormId("bei_bankbalance");
        // 注册筛选容器的监听器
        filterContainer.addFilterContainerInitListener(event -> filterContainerInit(event));
        filterContainer.addSearchClickListener(event -> filterSearchClickEvent(event));
    }

    @Override
    protected List<QFilter> getQFilterFromPagCache() {
        List<QFilter> filters = new ArrayList<>();
        String qfiltersStr = this.getPageCache().get("qfilters");
        if (EmptyUtil.isEmpty(qfiltersStr)) {// 取不到时候直接返回
            return null;
        }
        List<String> fromJsonStringToList = SerializationUtils.fromJsonStringToList(qfiltersStr, String.class);
        for (String qfilterStr : fromJsonStringToList) {
            QFilter qfilter = QFilter.fromSerializedString(qfilterStr);
            if (qfilter.getValue() instanceof List<?>) {
                if (((ArrayList<?>) qfilter.getValue()).size() > 0) {
                    filters.add(qfilter);
                }
            } else if (qfilter.getValue() instanceof Date) {
                filters.add(qfilter);
            } else if (qfilter.getValue() instanceof String
                    && ((String) qfilter.getValue()).length() > 1) {
                filters.add(qfilter);
            }
        }
        return filters;
    }

}
