/*
 * Serves as the list plugin for a receipt workbench: it shows intelligent receipt records
 * (bei_intelrec) split by booking state and keeps summary cards above the list. Each time the list
 * filter is built, setFilter pulls the chosen organizations, bank accounts and bizdate range out
 * of the filter conditions, caches them in the page cache as JSON, recomputes the card totals and
 * then narrows the list to the current tab's booking state. The tab control and the recordbotn
 * field are chained, so a tab switch stores the tab key, sets the field and triggers a list
 * refresh. Clicking the in-progress card opens a receipt bill list that uses the same cached
 * organization and date selections.
 */
package kd.tmc.bei.formplugin.workbench;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.TabRecordStatusEnum;
import kd.tmc.bei.common.helper.LspWapper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收款工作台-收款待办-列表
 */
public class RecWorkCardDealList extends AbstractListPlugin {
    /**
     * Used only to log failed conversions of nested date values in parseDateBeginAndEnd.
     */
    private static final Log LOGGER = LogFactory.getLog(RecWorkCardDealList.class);

    /**
     * Keys of the four card panels that refreshCard redraws after writing their values into the
     * model.
     */
    private static final String[] staticCardFields = {"accounted_panel", "noaccounted_panel", "all_panel", "rec_panel"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册面板点击事件
        this.addClickListeners(new String[]{"rec_panel"});
        // The tab listener is attached here so that tab switches drive the recordbotn field and,
        // through propertyChanged, a list refresh.
        tabChange();

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // The main organization filter is appended, so both the card statistics and the org
        // extraction below see it.
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null) {
            filters.add(mainOrgQFilter);
        }
        if (filters != null) {
            // The three cached selections are reset first (the dates to the whole range) so a
            // previous query's org, account or date choice does not leak into this one. getOrgIds
            // and getAcctIds intersect with whatever an earlier filter in this same loop already cached.
            cacheIdList("selectedAcctIdList", null);
            cacheIdList("selectedMyOrgIdList", null);
            parseDateBeginAndEnd(null, null, null);
            for (QFilter qFilter : filters) {
                QFilter filter = qFilter.copy();
                String property = qFilter.getProperty();
                // Nested conditions are inspected too, so a filter whose top property is something
                // else still counts as an org or account filter when one of its nests is.
                Set<String> nestProperties = qFilter.getNests(true).stream().map(o -> o.getFilter().getProperty()).collect(Collectors.toSet());
                if (isOrgFilterColumn(property) || nestProperties.stream().anyMatch(o -> isOrgFilterColumn(o))) {
                    // Each matching filter replaces the cached org list with its result. Because
                    // getOrgIds intersects with the previous cache, several org filters narrow the
                    // selection step by step.
                    List<Long> list = getOrgIds(filter, false);
                    cacheIdList("selectedMyOrgIdList", list);
                }
                if (isBankAccountFilterColumn(property) || nestProperties.stream().anyMatch(o -> isBankAccountFilterColumn(o))) {
                    List<Object> list = getAcctIds(filter);
                    cacheIdList("selectedAcctIdList", list);
                }
                // Every bizdate filter recomputes and re-caches the whole range from that one
                // filter, so with several bizdate conditions the last one processed decides the
                // cached range.
                if (property.equals("bizdate")) {
                    Date dateFilterBegin = null;
                    Date dateFilterEnd = null;
                    parseDateBeginAndEnd(dateFilterBegin, dateFilterEnd, filter);
                }
            }
        }

        // 根据收款类型统计笔数、金额
        String selectFields = "receredtype,creditamount, case when receredtype = '0' then 1 else 0 end unacount ,case when receredtype = '3' then 1 else 0 end alacount ";
        QFilter[] qFilterArr = filters == null ? null : filters.toArray(new QFilter[]{});
        // Statistics are computed before the tab's receredtype condition is appended below, so the
        // cards cover every booking state within the user's filter while the list itself shows one
        // state. The two case columns are per-row flags; summed per receredtype group they become
        // record counts next to the summed creditamount.
        DataSet cardDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_intelrec",
                selectFields, qFilterArr, null)
                .groupBy(new String[]{"receredtype"})
                .sum("creditamount")
                .sum("unacount")
                .sum("alacount")
                .finish();

        refreshCard(cardDataSet);

        String tabKey = this.getPageCache().get("tabKey");
        // Only the alrecord tab shows accounted records; norecord, or no stored tab key yet, falls
        // back to pending records.
        QFilter receredQf = "alrecord".equals(tabKey) ? new QFilter("receredtype", "=", ReceredtypeEnum.ACCOUNTED.getValue()) : new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        if (filters != null && receredQf != null) {
            filters.add(receredQf);
        }
        // id desc is the last tiebreak, so rows with the same date and company keep a stable
        // order.
        e.setOrderBy("bizdate desc,company.id desc,id desc");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String operateKey = source.getKey();
        // Opens the cas_recbill list restricted by getIngRecFilter, so the opened list matches
        // what the rec_panel card counted.
        if (operateKey.equals("rec_panel")) {
            // 添加过滤条件
            List<QFilter> qFilters = new ArrayList<>(1);
            qFilters.add(getIngRecFilter());

            ListShowParameter listShowParameter = new ListShowParameter();
            List<Object> statuList = new ArrayList<>(4);
            statuList.add(BillStatusEnum.SAVE.getValue());
            statuList.add(BillStatusEnum.SUBMIT.getValue());
            statuList.add(BillStatusEnum.AUDIT.getValue());
            statuList.add(BillStatusEnum.BEING.getValue());
            // 获取过滤的日期
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Depends on setFilter having cached selectedDateList. The cached end is exclusive
            // (getIngRecFilter uses bizdate < end), so the day before it is passed as the last
            // included day of the range.
            List<String> dataRange = Arrays.asList(dateFormat.format(this.getSelectedDate(0)), dateFormat.format(DateUtils.getNextDay(this.getSelectedDate(1), -1)));

            Map<String, Object> customParams = new HashMap<>();
            customParams.put("isopenbyhyperlink", Boolean.TRUE);
            // 我的组织过滤条件传参
            List<Object> selectedMyOrgIdList = this.getCachedIdList("selectedMyOrgIdList");
            if (selectedMyOrgIdList != null && !selectedMyOrgIdList.isEmpty()) {
                // Ids are passed as strings in the org.id custom parameter.
                List<String> selectedOrgIdList = selectedMyOrgIdList.stream().map(o -> o.toString()).collect(Collectors.toList());
                customParams.put("org.id", selectedOrgIdList);
            }

            customParams.put("bizdate", dataRange);
            customParams.put("billstatus", statuList);
            listShowParameter.setCustomParams(customParams);
            listShowParameter.setBillFormId("cas_recbill");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            LspWapper lspWapper = new LspWapper(listShowParameter);
            lspWapper.coverFilters(qFilters);
            lspWapper.setStyleWithParentView(this.getView());

            this.getView().showForm(listShowParameter);

        }
    }

    /**
     * 过滤对应的银行账号
     *
     * @return 账号：根据所选的组织过滤银行账号
     */
    private static HashSet<ComboItem> getUseableAccount(Collection<Long> orgIds) {
        // 只加载所选组织下帐号状态正常的帐号
        QFilter company = new QFilter("company", "in", orgIds);
        // Builds combo items with the account number as caption and the primary key as a string
        // value, only for accounts of the given orgs whose acctstatus is normal.
        QFilter qFilter = new QFilter("acctstatus", "=", "normal");
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id,name,number"
                , new QFilter[]{company, qFilter});
        List<Long> accountPks = new ArrayList(accounts.length);
        HashSet<ComboItem> acctItems = new HashSet(accountPks.size());

        for (DynamicObject account : accounts) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(account.getString("number")));
            item.setValue(account.getPkValue().toString());
            acctItems.add(item);
        }
        return acctItems;
    }

    /**
     * tab切换
     */
    private void tabChange() {
        Tab tab = (Tab) this.getControl("recordstatustab");
        // The listener stores the tab key in the page cache, where setFilter reads it, and then
        // writes recordbotn; that model change reaches propertyChanged, which refreshes the list.
        // Tab keys other than norecord and alrecord only update the cache.
        tab.addTabSelectListener(tabSelectEvent -> {
            String tabKey = tabSelectEvent.getTabKey();
            this.getPageCache().put("tabKey", tabKey);
            if ("norecord".equals(tabKey)) {
                this.getModel().setValue("recordbotn", TabRecordStatusEnum.NORECORD.getValue());
            }
            if ("alrecord".equals(tabKey)) {
                this.getModel().setValue("recordbotn", TabRecordStatusEnum.ALRECORD.getValue());
            }
        });
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only recordbotn reacts; changes to other fields fall through without action.
        switch (key) {
            case "recordbotn":
                refreshList();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        // Reloads the list so the receredtype condition follows the tab key stored by the tab
        // listener.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 刷新面板数值:
     * 1. 已记账数量、金额
     * 2. 未记账数量、金额
     * 3. 全部数量、金额
     * 4. 收款中数量、金额
     */
    private void refreshCard(DataSet cardDataSet) {
        IDataModel model = this.getModel();
        // 已记账
        long accountNum = 0L;
        BigDecimal accountAmt = BigDecimal.ZERO;
        // 未记账
        long noAccountNum = 0L;
        BigDecimal noAccountAmt = BigDecimal.ZERO;
        // 全部
        long allNum = 0L;
        BigDecimal allAmt = BigDecimal.ZERO;
        // 收款中
        long recCount = 0L;
        BigDecimal recAmt = BigDecimal.ZERO;
        // Only groups whose receredtype equals the pending or the accounted value are read, and
        // rows of other types are skipped, so the all card is the sum of these two states. Each
        // matching group sets its pair of variables once, since groupBy yields one row per type.
        if (EmptyUtil.isNoEmpty(cardDataSet)) {
            while (cardDataSet.hasNext()) {
                Row row = cardDataSet.next();
                String receredtype = row.getString("receredtype");
                if (ReceredtypeEnum.Pending.getValue().equals(receredtype)) {
                    noAccountAmt = row.getBigDecimal("creditamount");
                    noAccountNum = row.getLong("unacount");
                } else if (ReceredtypeEnum.ACCOUNTED.getValue().equals(receredtype)) {
                    accountAmt = row.getBigDecimal("creditamount");
                    accountNum = row.getLong("alacount");
                }
            }
            cardDataSet.close();
            // Example: 3 accounted records totalling 100.00 and 2 pending totalling 50.00 give
            // all_num 5 and all_amount 150.00.
            allNum = accountNum + noAccountNum;
            allAmt = accountAmt.add(noAccountAmt);
        }
        // 收款中
        QFilter ingRecFilter = getIngRecFilter();
        // The in-progress card is counted from cas_recbill bills rather than from the grouped data
        // set, using the same filter that the rec_panel click passes on.
        DynamicObject[] recBillArrs = BusinessDataServiceHelper.load("cas_recbill", "id,actrecamt",
                new QFilter[]{ingRecFilter});
        if (EmptyUtil.isNoEmpty(recBillArrs)) {
            recCount = Arrays.stream(recBillArrs).count();
            // actrecamt is summed from zero and rounded half up to two decimals; for example
            // 10.005 plus 0.001 gives 10.006, shown as 10.01.
            recAmt = Arrays.stream(recBillArrs).map(v -> v.getBigDecimal("actrecamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);

        }

        model.setValue("accounted_num", accountNum);
        model.setValue("accounted_amount", accountAmt.setScale(2, RoundingMode.HALF_UP));
        model.setValue("noaccounted_num", noAccountNum);
        model.setValue("noaccounted_amount", noAccountAmt.setScale(2, RoundingMode.HALF_UP));
        model.setValue("all_num", allNum);
        model.setValue("all_amount", allAmt.setScale(2, RoundingMode.HALF_UP));

        model.setValue("rec_count", recCount);
        model.setValue("rec_amount", recAmt);
        // Setting model values does not redraw the cards by itself, so each panel is updated
        // explicitly.
        for (int i = 0; i < staticCardFields.length; i++) {
            this.getView().updateView(staticCardFields[i]);
        }
    }

    /**
     * 收款中的过滤条件
     */
    private QFilter getIngRecFilter() {
        // Bills count as in progress when saved, submitted, audited or in the BEING state, and
        // when they were created from one of four source bill types.
        QFilter ingFilter = new QFilter("billstatus", "in", new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), BillStatusEnum.BEING.getValue()});
        ingFilter.and(new QFilter("sourcebilltype", "=", "bei_intelrec").or(new QFilter("sourcebilltype", "=", "cas_claimcenterbill"))
                .or(new QFilter("sourcebilltype", "=", "bei_transdetail")).or(new QFilter("sourcebilltype", "=", "bei_transdetail_cas")));

        // Half-open range with the begin inclusive and the end exclusive, using the dates cached
        // by parseDateBeginAndEnd; with no bizdate filter these are epoch zero and the far-future
        // default.
        ingFilter.and(new QFilter("bizdate", ">=", getSelectedDate(0))).and(new QFilter("bizdate", "<", getSelectedDate(1)));


        //如果选了我的组织，就用选的组织，否则用用户权限范围组织
        List<Object> selectedMyOrgIdList = this.getCachedIdList("selectedMyOrgIdList");
        if (selectedMyOrgIdList != null && !selectedMyOrgIdList.isEmpty()) {
            ingFilter.and(new QFilter("org.id", "in", selectedMyOrgIdList));
        } else {
            // Without a selected org, users lacking the global permission are limited to their
            // authorized bank orgs; users with global permission get no org condition at all.
            if (!isAllPermUser()) {
                ingFilter.and(new QFilter("org.id", "in", getAuthOrgId())); // 当前用户拥有权限的 银行组织
            }
        }
        //如果选了银行账号，就按所选账号过滤
        List<Object> selectedAcctIdList = this.getCachedIdList("selectedAcctIdList");
        // An empty cached account list adds no condition, the same as no selection.
        if (selectedAcctIdList != null && !selectedAcctIdList.isEmpty()) {
            ingFilter.and(new QFilter("accountbank", "in", selectedAcctIdList));
        }

        return ingFilter;
    }


    /**
     * 是否为全局授权用户
     */
    private boolean isAllPermUser() {
        // Checks the current user against the bei_intelrec entity and a fixed permission item;
        // getAuthOrgId uses the same entity and item, so both checks agree.
        return OrgHelper.getCacheUserPermission(Long.valueOf(RequestContext.get().getUserId()), "", "bei_intelrec", "47150e89000000ac");
    }

    /**
     * 过滤列是否为银行账号
     */
    private boolean isBankAccountFilterColumn(String filterColumnName) {
        // Example: accountbank.number passes, accountbank.bank.name has three parts and fails, and
        // a bare accountbank has no dot and fails.
        return (filterColumnName.startsWith("accountbank.") || filterColumnName.startsWith("bankaccount.")) && filterColumnName.split("\\.").length <= 2;
    }

    /**
     * 过滤列是否为组织
     */
    private boolean isOrgFilterColumn(String filterColumnName) {
        // Unlike the account check there is no depth limit, and company matches with or without a
        // dot, so both company and company.number count.
        return filterColumnName.startsWith("org.") || filterColumnName.startsWith("company");
    }


    /**
     * 根据用户面板过滤，获取组织id
     */
    private List<Long> getOrgIds(QFilter filter, boolean isFaceAll) {
        List<Long> orgIds = new ArrayList<>(10);
        // isFaceAll short-circuits to every authorized bank org and ignores the filter.
        if (isFaceAll) {
            return getAuthOrgId();
        }
        if (filter != null) {
            QFilter copyfilter = filter.copy();
            // The top condition is masked when it is not an org column, and the nests are rebuilt
            // from org columns only, so the bos_org query sees only org conditions.
            if (!this.isOrgFilterColumn(copyfilter.getProperty())) {
                copyfilter.maskCurrent();
            }

            copyfilter.clearNests();
            filter.getNests(true).stream().filter((item) -> {
                return this.isOrgFilterColumn(item.getFilter().getProperty());
            }).forEach((item) -> {
                copyfilter.addFirstNest(item.getFilter(), item.getOp());
            });
            // Rewrites list-side properties to bos_org fields, for example org.number to number
            // and company to id.
            this.processFilterProp(copyfilter);
            DynamicObjectCollection coll = QueryServiceHelper.query("bos_org", "id", new QFilter[]{copyfilter});
            if (coll.size() > 0) {
                orgIds.addAll(OrgHelper.getIdList(coll));
            }
            List<Object> selectedIdList = this.getCachedIdList("selectedMyOrgIdList");
            // After setFilter resets the cache, the first org filter stands alone; later ones are
            // intersected with the cached result, so two filters with disjoint orgs yield an empty
            // list.
            if (selectedIdList != null) {
                selectedIdList = selectedIdList.stream().map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
                orgIds.retainAll(selectedIdList);
            }
        }
        return orgIds;

    }

    /**
     * 获取权限范围内的银行组织ID
     *
     * @return 权限范围内的银行组织id
     */
    private List<Long> getAuthOrgId() {
        DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()), "bei_intelrec", "47150e89000000ac");
        return OrgHelper.getIdList(orgList);
    }

    /**
     * 根据用户面板过滤，获取银行账号ID
     */
    private List<Object> getAcctIds(QFilter filter) {
        List<Object> acctIds = new ArrayList<>(10);
        if (filter != null) {
            QFilter copyfilter = filter.copy();
            // Works the same way as getOrgIds, but queries bd_accountbanks with the account column
            // test and intersects with the previous selectedAcctIdList cache.
            if (!this.isBankAccountFilterColumn(copyfilter.getProperty())) {
                copyfilter.maskCurrent();
            }
            copyfilter.clearNests();
            filter.getNests(true).stream().filter((item) -> {
                return this.isBankAccountFilterColumn(item.getFilter().getProperty());
            }).forEach((item) -> {
                copyfilter.addFirstNest(item.getFilter(), item.getOp());
            });
            this.processFilterProp(copyfilter);
            DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{copyfilter});
            if (coll.size() > 0) {
                acctIds.addAll(OrgHelper.getIdList(coll));
            }

            List<Object> selectedIdList = this.getCachedIdList("selectedAcctIdList");
            if (selectedIdList != null) {
                selectedIdList = selectedIdList.stream().map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
                acctIds.retainAll(selectedIdList);
            }

        }
        return acctIds;
    }

    /**
     * Index 0 is the range begin and index 1 the end, as cached by parseDateBeginAndEnd. Returns
     * null when nothing is cached, and a ParseException is rethrown unchecked.
     */
    private Date getSelectedDate(int index) {
        List<Object> selectedDateList = this.getCachedIdList("selectedDateList");
        if (selectedDateList != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                return sdf.parse(selectedDateList.get(index).toString());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    private void processFilterProp(QFilter filter) {
        String property = filter.getProperty();
        // Only the segment after the first dot is kept: org.number becomes number and a.b.c
        // becomes b. A property without a dot becomes id, so the filter value is matched against
        // primary keys. Nests are rewritten recursively.
        String[] parts = property.split("\\.");
        if (parts.length == 1) {
            filter.__setProperty("id");
        } else {
            filter.__setProperty(parts[1]);
        }

        Iterator<QFilter.QFilterNest> it = filter.getNests(true).iterator();

        while (it.hasNext()) {
            QFilter.QFilterNest qFilterNest = it.next();
            QFilter filterInner = qFilterNest.getFilter();
            this.processFilterProp(filterInner);
        }

    }

    /**
     * 获得过滤范围的起始/结束时间，并缓存
     */
    private void parseDateBeginAndEnd(Date dateFilterBegin, Date dateFilterEnd, QFilter dateFilter) {
        // The Date parameters act as local working values; callers pass null, so the range comes
        // only from dateFilter.
        if (dateFilter != null) {
            // Any compare operator other than >= is treated as an upper bound.
            if (">=".equals(dateFilter.getCP())) {
                dateFilterBegin = (Date) dateFilter.getValue();
            } else {
                Object value = dateFilter.getValue();
                // 当过滤条件值为EMPTY时，不设结束时间
                if ((null != value) && "EMPTY".equalsIgnoreCase(value.toString())) {
                    dateFilterEnd = null;
                } else {
                    //其他时候重新赋值
                    dateFilterEnd = (Date) dateFilter.getValue();
                }
            }

            // Only direct nests are read. A nested value may be epoch milliseconds (Long) or a
            // Date; a >= nest moves the begin later and any other nest moves the end earlier, so
            // the result is the narrowest range across the conditions.
            List<QFilter.QFilterNest> dateFilterNest = dateFilter.getNests(false);
            for (QFilter.QFilterNest qFilterNest : dateFilterNest) {
                QFilter filterInner = qFilterNest.getFilter();
                Date nestDate = null;
                if (filterInner.getValue() instanceof Long) {
                    try {
                        nestDate = new Date(((Long) filterInner.getValue()).longValue());
                    } catch (Exception e) {
                        LOGGER.info("类型转换失败:" + e.getMessage());
                    }
                } else if (filterInner.getValue() instanceof Date) {
                    nestDate = ((Date) filterInner.getValue());
                }

                if (">=".equals(filterInner.getCP())) {//大于等于
                    if (dateFilterBegin == null || dateFilterBegin.before(nestDate)) {
                        dateFilterBegin = nestDate; //开始日期越晚越好
                    }
                } else {//结束时间
                    if (dateFilterEnd == null || (nestDate != null && dateFilterEnd.after(nestDate))) {
                        dateFilterEnd = nestDate; //结束日期越早越好
                    }
                }
            }
        }
        List<Object> list = new ArrayList<>(10);
        // Missing bounds default to epoch zero and a fixed far-future date, so once setFilter has
        // run, getIngRecFilter always has two dates to compare against.
        if (Objects.isNull(dateFilterBegin)) {
            dateFilterBegin = new Date(0L);
        }
        list.add(dateFilterBegin);
        if (Objects.isNull(dateFilterEnd)) {
            dateFilterEnd = DateUtils.stringToDate("9999-12-31 23:23:59", "yyyy-MM-dd HH:mm:ss");
        }
        list.add(dateFilterEnd);
        // Stored as JSON, so getSelectedDate reads the entries back by parsing their string form.
        cacheIdList("selectedDateList", list);

    }

    private <T> void cacheIdList(String key, List<T> selectedIdList) {
        if (selectedIdList != null) {
            this.getPageCache().put(key, SerializationUtils.toJsonString(selectedIdList));
        } else {
            // A null list stores null under the key, which getCachedIdList returns as null,
            // meaning no selection.
            this.getPageCache().put(key, null);
        }
    }

    private List<Object> getCachedIdList(String key) {
        String cache = this.getPageCache().get(key);
        if (cache != null) {
            // Elements come back as the JSON library decodes them, which is why callers convert
            // them through toString instead of casting.
            return SerializationUtils.fromJsonString(cache, List.class);
        } else {
            return null;
        }
    }

}
