/*
 * Drives a dynamic list's filter bar as a cascade of company, bank, bank account and currency,
 * where each choice narrows the options offered by the columns after it. filterContainerInit marks
 * company columns mandatory, picks the starting company once per page and loads that company's
 * bank-interface accounts into accountBanks; on its first pass it also builds the bank, account
 * and currency combo lists with defaults. filterSearchClickEvent reads the clicked column and
 * current values, drops the filter values below the clicked level and records the kept ids in the
 * selected*IdList fields. It then reruns filterContainerInit and initFilterItem so the lower
 * combos are rebuilt from those ids. The chosen defaults are serialized as QFilters into the page
 * cache under qfilters, and account F7 lookups plus the account queries exclude banks whose
 * finorgtype number is FI-015.
 */
package kd.tmc.bei.formplugin.online;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

public class OnlineFilterPlugin extends AbstractTmcDyncListPlugin implements BeforeFilterF7SelectListener {

    // 因为返回的数据格式的问题，统一像指定ID传递参数，必须是单元素列表
    protected FilterContainerInitArgs initArgs;
    /**
     * The init event and its args are kept so filterSearchClickEvent can rerun filterContainerInit
     * and initFilterItem against the same columns after a search click.
     */
    protected FilterContainerInitEvent event;
    /**
     * Company ids used as the in-filter for the bank and account queries; cacheFirstSelectedOrg
     * and filterSearchClickEvent clear it before adding one id, while afterCreateNewData appends
     * the login org.
     */
    protected List<Object> selectedOrgIdList = new ArrayList<>();
    /**
     * Chosen bank ids, which may be bank ids or bank category ids; the account queries probe
     * bd_accountbanks to tell which. Cleared on each search click, and refilled with the first
     * bank combo value when empty.
     */
    protected List<Object> selectedBankIdList = new ArrayList<>();
    /**
     * Chosen account id; when empty, initFilterItem defaults the account column to its first combo
     * item.
     */
    protected List<Object> selectedAcctIdList = new ArrayList<>();
    /**
     * Chosen currency id; when empty, the currency column defaults to its first combo item.
     */
    protected List<Object> selectedCurrencyIdList = new ArrayList<>();
    // 暂时存下当前用户可以操作的企业的可以用的银行账户
    protected DynamicObject[] accountBanks;
    // 暂时存下企业账号
    protected DynamicObject[] accountAll;
    /**
     * Entity type name compared in initBankItemsList so that an organisation of type FI-015 is not
     * offered as a bank.
     */
    public static final String ENTITY_FINORGINFO = "bd_finorginfo";

    /**
     * Registers this plugin as the before-F7 listener of the filter container so that
     * beforeF7Select can restrict the account lookup.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterapp = (FilterContainer) this.getControl("filtercontainerap");
        filterapp.addBeforeF7SelectListener(this);
    }

    /**
     * Runs on the initial filter setup and again from filterSearchClickEvent; the steps meant to
     * run once are guarded by page-cache flags.
     */
    public void filterContainerInit(FilterContainerInitEvent event) {
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        this.event = event;
        this.initArgs = args;
        // 必录控制
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();



        // Any common column on a company. field is marked mandatory.
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("company.")) {
                commonFilterColumn.setMustInput(true);
            }
        }
        //缓存第一次登录系统时默认选中的用户归属企业
        cacheFirstSelectedOrg(args);
        //加载所有具备银行接口的银行账户
        initAccountBanks(selectedOrgIdList);
        // 缓存初始化连带影响给了qffilters数据进行初始化，再次执行重置值
        if (getPageCache().get("init") == null) {
            // The init flag makes combo building run only on the first call; later rebuilds come
            // from filterSearchClickEvent calling initFilterItem itself.
            getPageCache().put("init", "true");
            //初始化过滤器控件
            initFilterItem(args);
            // 缓存过滤器
            IPageCache pageCache = this.getPageCache();
            // Each QFilter from the inherited getQFilterFromPagCache is stored under its property
            // name with its value as text; for example, company 100 gives key company.id with
            // value 100.
            for (QFilter qfilter: this.getQFilterFromPagCache()) {
                pageCache.put(qfilter.getProperty(),qfilter.getValue().toString());
            }
        }
    }

    /**
     * 刷新页面主数据，继承该类实现填充数据
     */
    protected void fillPageData() {
    }

    /**
     * 获取子类的实体编码
     *
     * @return 返回实体编码
     */
    protected String getEntityName() {
        // Default entity code; subclasses can return their own.
        return "bei_bankbalance_view";
    }

    /**
     * Rebuilds the cascade after a filter value is picked. customfilter must hold a company.id
     * entry, because Optional.get throws NoSuchElementException when no entry matches.
     */
    public void filterSearchClickEvent(SearchClickEvent e) {
        IPageCache pageCache = this.getPageCache();
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        List<Map<String, List<Object>>> customfilter = e.getFilterValues().get("customfilter");
        // 查找是否有组织过滤值
        Map<String, List<Object>> orgEntity = customfilter.stream()
                .filter(entry -> "company.id".equals(entry.get("FieldName").get(0)))
                .findFirst()
                .get();
        List<Object> org = orgEntity.get("Value");
        // A non-empty company value replaces the selected company and reloads accountBanks for it;
        // an empty value keeps the previous company.
        if(org.size()>0&&!"".equals(org.get(0))){
            selectedOrgIdList.clear();
            selectedOrgIdList.add(Long.valueOf(String.valueOf(org.get(0))));
            //如果有选组织 记录下组织则初始化银行账户变量
            initAccountBanks(selectedOrgIdList);
        }
        // 删除后续要重置的过滤值
        Map<String, List<Map<String, List<Object>>>> filtervalue = e.getFilterValues();
        List<Map<String, List<Object>>> customfilterList = filtervalue.get("customfilter");
        List<Map<String, List<Object>>> newFilterList = new ArrayList<>();
        String orgId="";
        String bankId="";
        String accountBankId="";
        String currencyId="";
        // 记录需要用到的几个ID
        for (Map<String, List<Object>> map : customfilterList) {
            // Only the first element of each FieldName and Value list is read; missing values
            // become empty strings, which the later isNotEmpty checks skip.
            String FieldName = map.get("FieldName").size() > 0 ? map.get("FieldName").get(0).toString() : "";
            String value = map.get("Value").size() > 0 ? map.get("Value").get(0).toString() : "";
            if(FieldName.equals("company.id")){
                orgId=value;
            }
            else if(FieldName.equals("bank.bank_cate.id")){
                bankId=value;
            }
            else if(FieldName.equals("accountbank.id")){
                accountBankId=value;
            }
            else if(FieldName.equals("currency.id")){
                currencyId=value;
            }
        }

        // All lower-level selections start empty, and the switch refills only those at or above
        // the clicked level.
        selectedBankIdList.clear();
        selectedAcctIdList.clear();
        selectedCurrencyIdList.clear();
        // 单元素列表
        String clickFieldName = ((List<Object>) e.getCurrentCommonFilter().get("FieldName")).get(0).toString();
        switch (clickFieldName){
            // 企业选择的情况需要清空所有字段
            case "company.id":
                // 重置时选择的字段要 保持单一有效性
                for (Map<String, List<Object>> map : customfilterList) {
                    if(map.get("FieldName").get(0).equals("company.id")){
                        newFilterList.add(map);
                    }
                }
                // Replacing customfilter with only the company entry drops the bank, account and
                // currency values, so initFilterItem picks fresh defaults for them.
                filtervalue.put("customfilter", newFilterList);
                break;
            // A bank click keeps the company and bank values; for example, with company 100 and
            // bank 7 chosen, the account and currency values are dropped and selectedBankIdList
            // becomes [7].
            case "bank.bank_cate.id":
                // selectedOrgIdList 值可以有
                // 后续过滤器默认值不能有
                // 重置时选择的字段要 保持单一有效性
                // selectedBankIdList 值可以有
                for (Map<String, List<Object>> map : customfilterList) {
                    if(map.get("FieldName").get(0).equals("company.id")||map.get("FieldName").get(0).equals("bank.bank_cate.id")){
                        newFilterList.add(map);
                    }
                }
                filtervalue.put("customfilter", newFilterList);
                // 因为清空了值，所以把现在的过滤值都塞进去
                if(StringUtils.isNotEmpty(bankId)){
                    selectedBankIdList.add(Long.valueOf(bankId));
                }
                break;
            // An account click drops only the currency value and keeps the bank and account ids,
            // so the currency combo is rebuilt for the new account.
            case "accountbank.id":
                // 重置时选择的字段要 保持单一有效性
                // 过滤掉下级，保留同级和上级
                // selectedOrgIdList 值可以有
                // selectedBankIdList 值可以有
                for (Map<String, List<Object>> map : customfilterList) {
                    if(!map.get("FieldName").get(0).equals("currency.id")){
                        newFilterList.add(map);
                    }
                }
                filtervalue.put("customfilter", newFilterList);
                // 因为清空了值，所以把现在的过滤值都塞进去
                if(StringUtils.isNotEmpty(bankId)){
                    selectedBankIdList.add(Long.valueOf(bankId));
                }
                if(StringUtils.isNotEmpty(accountBankId)){
                    selectedAcctIdList.add(Long.valueOf(accountBankId));
                }
                break;
            // A currency click keeps every filter value and records the bank, account and currency
            // ids, so each default stays as chosen.
            case "currency.id":
                // 选币种则保存 全部
                if(StringUtils.isNotEmpty(bankId)){
                    selectedBankIdList.add(Long.valueOf(bankId));
                }
                if(StringUtils.isNotEmpty(accountBankId)){
                    selectedAcctIdList.add(Long.valueOf(accountBankId));
                }
                if(StringUtils.isNotEmpty(currencyId)){
                    selectedCurrencyIdList.add(Long.valueOf(currencyId));
                }
                break;
        }
        // 调用初始化过滤器设置默认值
        this.filterContainerInit(event);
        // filterContainerInit above reloads accountBanks using the bank ids just recorded but
        // skips combo building because the init flag is set, so initFilterItem is called directly
        // to rebuild combos and defaults from the selected lists.
        this.initFilterItem(initArgs);
        // 缓存过滤器
        for (QFilter qfilter: this.getQFilterFromPagCache()) {
            // Refreshes the per-property cache entries from the inherited filter list after the
            // rebuild.
            pageCache.put(qfilter.getProperty(),qfilter.getValue().toString());
        }
    }

    /**
     * 设置自定义过滤条件，支持对过滤字段设置初始化默认值及可以选择的值
     *
     * @param args 自定义过滤条件
     */
    private void initFilterItem(FilterContainerInitArgs args) {
        // Walks the columns in their given order. The account column sets bankaccountnumber and
        // the currency column reads it, so if currency comes first its combo is built from null
        // and stays empty.
        IPageCache pageCache = this.getPageCache();
        List<String> qFilterStrList = new ArrayList<>();
        String bankaccountnumber = null;
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // 设置企业的默认值
            if (fieldName.equals("company.name") && selectedOrgIdList.size() > 0) {
                // The company default is the selected id's text, and a company.id equality filter
                // is queued for the cache.
                commonFilterColumn.setDefaultValue(selectedOrgIdList.get(0).toString());
                qFilterStrList.add(new QFilter("company.id", "=", selectedOrgIdList.get(0)).toSerializedString());
            }
            // 设置银行的默认值
            if (fieldName.equals("bank.bank_cate.name")) {
                // 设置银行的可能值
                List<ComboItem> bankItems = initBankItemsList();
                // The combo items are replaced by banks derived from the current company, and the
                // first item becomes the default.
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(bankItems);
                
                if (commonFilterColumn.getComboItems().size() > 0) {
                    commonFilterColumn.setDefaultValue(commonFilterColumn.getComboItems().get(0).getValue());
                    // The first item goes into selectedBankIdList only when no bank is selected,
                    // so the account combo built later in this loop is narrowed to that bank.
                    if (selectedBankIdList.size() == 0) {
                        selectedBankIdList.add(Long.valueOf(commonFilterColumn.getComboItems().get(0).getValue()));
                    }
                }
            }
            // 根据银行的默认值设置银行账户的默认值
            if (fieldName.equals("accountbank.bankaccountnumber")) {
                // 设置银行账户的可能值
                List<ComboItem> acctItems = initAcctItemsList();
                // The account combo lists accounts of the selected company and bank, with account
                // numbers as captions and account ids as values.
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(acctItems);
                if (commonFilterColumn.getComboItems().size() > 0) {
                    // 设置过滤器
                    bankaccountnumber = selectedAcctIdList.size()>0?selectedAcctIdList.get(0).toString():commonFilterColumn.getComboItems().get(0).getValue();
                    commonFilterColumn.setDefaultValue(bankaccountnumber);
                    // 强行缓存一个队列过滤器，否则设好的过滤器无法传入下一个过滤器的 beforefilter，获取不出过滤的 value 为空
                    qFilterStrList.add(new QFilter("accountbank.id", "=", Long.valueOf(bankaccountnumber)).toSerializedString());
                }
            }
                if (fieldName.equals("currency.name")) {
                    // 设置币种的可能值
                    List<ComboItem> currencyItems = initCurrencyItemsList(bankaccountnumber);
                    List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                    listcomitem.clear();
                    commonFilterColumn.setComboItems(currencyItems);
                    if (commonFilterColumn.getComboItems().size() > 0) {
                        // 设置过滤器
                        commonFilterColumn.setDefaultValue(selectedCurrencyIdList.size()>0?selectedCurrencyIdList.get(0).toString():commonFilterColumn.getComboItems().get(0).getValue());
                        // 强行缓存一个队列过滤器，否则设好的过滤器无法传入下一个过滤器的 beforefilter，获取不出过滤的 value 为空
                        Object selectedCurrencyId = !selectedCurrencyIdList.isEmpty() ?
                                selectedCurrencyIdList.get(0) :
                                commonFilterColumn.getDefaultValues().get(0);
                        // The filter uses the selected currency, or else the column default just
                        // set, which is the first combo value.
                        qFilterStrList.add(new QFilter("currency.id", "=", Long.valueOf(selectedCurrencyId.toString())).toSerializedString());
                    }
                }
            // 增加日期从当天开始的默认过滤条件
            qFilterStrList.add(new QFilter("bizdate", ">=", DateUtils.getCurrentDate()).toSerializedString());
            }
        // All queued conditions are stored as one JSON array of serialized QFilters under the
        // qfilters key, replacing the previous list.
        pageCache.put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
    }

    /**
     * 设置开户银行可能值
     */
    protected List<ComboItem> initBankItemsList() {
        // Builds bank choices from two sources: organisations from bd_finorginfo, and, for each
        // bank-interface, non-virtual account of the selected companies, that account's bank
        // category or its bank. An item is skipped when the list already contains an equal one.
        List<ComboItem> acctItems = new ArrayList<>();
        List<QFilter> qfilters = new ArrayList<>();
        List<QFilter> qfiltersAccount = new ArrayList<>();
        if (selectedOrgIdList != null && selectedOrgIdList.size() > 0) {
            qfilters.add(new QFilter("company.id", "in", selectedOrgIdList));
            qfiltersAccount.add(new QFilter("org.id", "in", selectedOrgIdList));
        }
        // The organisation query excludes type FI-015; with no selected company it covers all
        // organisations.
        qfiltersAccount.add(new QFilter("finorgtype.number", "!=", "FI-015"));
        qfilters.add(new QFilter("issetbankinterface", "=", "1"));
        // 去掉虚拟账户
        qfilters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        // Loaded into a local array, so the accountBanks field used for currencies stays
        // unchanged.
        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "bank",
                qfilters.toArray(new QFilter[0]));
        DynamicObject[] account = BusinessDataServiceHelper.load("bd_finorginfo",
                "name,id", qfiltersAccount.toArray(new QFilter[0]));

        if (account != null && account.length > 0) {
            // Organisation entries are added first, so when any exist the first organisation
            // becomes the bank column default.
            for (DynamicObject accountBank : account) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(accountBank.getString("name")));
                item.setValue(accountBank.getString("id"));
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        }

        for (int i = 0; i < accountBanks.length; i++) {
            DynamicObject bank = accountBanks[i].getDynamicObject("bank");
            if(EmptyUtil.isNoEmpty(bank)){
            // A bank with a category contributes the category; a bank without one contributes
            // itself, unless it is an FI-015 organisation.
            DynamicObject cashAcct = bank.getDynamicObject("bank_cate");
                if (cashAcct != null) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(cashAcct.getString("name")));
                    item.setValue(cashAcct.getString("id"));
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                } else if (!ENTITY_FINORGINFO.equals(bank.getDynamicObjectType().getName()) || !"FI-015".equals(bank.get("finorgtype.number"))) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(bank.getString("name")));
                    item.setValue(bank.getString("id"));
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }
            }
        }
        return acctItems;
    }

    /**
     * 设置银行账户可能值
     *
     */
    protected List<ComboItem> initAcctItemsList() {
        // Account choices for the selected companies and bank, limited to accounts that have a
        // bank interface, are not virtual, and whose bank is not FI-015.
        String selectProperties = "id,name,number,isbycurrency,defaultcurrency,bankaccountnumber,currency,bank,bebank,union_number";
        List<QFilter> qfilters = new ArrayList<>();
        if (selectedOrgIdList != null && selectedOrgIdList.size() > 0) {
            qfilters.add(new QFilter("company.id", "in", selectedOrgIdList));
        }
        // 判断具备银行接口的账户
        qfilters.add(new QFilter("issetbankinterface", "=", "1"));

        // A single-row probe decides what the selected ids mean: if any account has bank.id among
        // them they are bank ids, otherwise they are matched as bank category ids. For example,
        // choosing category 7 with no account whose bank id is 7 filters on bank.bank_cate.id in
        // [7].
        if (selectedBankIdList != null && selectedBankIdList.size() > 0) {
            //查询开户银行是企业自身还是银行类别
            DynamicObject acountBankTempDO = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                    selectProperties,
                    new QFilter[]{new QFilter("bank.id", "in", selectedBankIdList)});
            if (EmptyUtil.isNoEmpty(acountBankTempDO)) {
                qfilters.add(new QFilter("bank.id", "in", selectedBankIdList));
            } else {
                qfilters.add(new QFilter("bank.bank_cate.id", "in", selectedBankIdList));
            }
        }
        qfilters.add((VisibleVirtualAcctHelper.notVirtualAcctQf()));
        qfilters.add(new QFilter("bank.finorgtype.number", "!=", "FI-015"));
        DynamicObject[] accountbankDO = BusinessDataServiceHelper.load("bd_accountbanks",
                selectProperties,
                qfilters.toArray(new QFilter[0]));
        List<ComboItem> acctItems = new ArrayList<>();
        // The caption is the account number and the value is the account id; equal items are not
        // repeated.
        if (accountbankDO != null && accountbankDO.length > 0) {
            for (int i = 0; i < accountbankDO.length; i++) {
                DynamicObject cashAcct = accountbankDO[i];
                if (cashAcct != null) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(cashAcct.getString("bankaccountnumber")));
                    item.setValue(cashAcct.getString("id"));
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }
            }
        }
        return acctItems;
    }

    /**
     * 设置币种可能值
     *
     */
    protected List<ComboItem> initCurrencyItemsList(String bankaccountnumber) {
        // Searches the accountBanks field for the account whose id equals the argument, so
        // initAccountBanks must have run first; a null or unmatched id yields an empty list.
        List<ComboItem> currencyItems = new ArrayList<>();
        for (DynamicObject cashAcct : accountBanks) {
            if (bankaccountnumber != null && bankaccountnumber.equals(cashAcct.get("id").toString())) {
                // The default currency comes first, so it becomes the column default; it is added
                // without the duplicate check applied to the rest.
                DynamicObject defaultCurrency = cashAcct.getDynamicObject("defaultcurrency");
                ComboItem defalutitem = new ComboItem();
                if (defaultCurrency != null) {
                    defalutitem.setCaption(new LocaleString(defaultCurrency.getString("name")));
                    defalutitem.setValue(defaultCurrency.getString("id"));
                    currencyItems.add(defalutitem);
                }
                // The remaining entries come from the account's currency collection, each holding
                // the currency under fbasedataid.
                DynamicObjectCollection currencyList = cashAcct.getDynamicObjectCollection("currency");
                if (currencyList.size() > 0) {
                    for (DynamicObject currency : currencyList) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(currency.getDynamicObject("fbasedataid").getString("name")));
                        item.setValue(currency.getDynamicObject("fbasedataid").getString("id"));
                        if (!currencyItems.contains(item)) {
                            currencyItems.add(item);
                        }
                    }
                }
            }
        }
        return currencyItems;
    }

    /**
     * 缓存银行账号数据
     *
     * @param selectedOrgIdList
     */
    protected void initAccountBanks(List<Object> selectedOrgIdList) {
        // Fills the accountBanks field, which initCurrencyItemsList later searches, using the same
        // company, bank-interface, bank-or-category and FI-015 rules as initAcctItemsList; this
        // bank probe also excludes virtual accounts.
        String selectProperties = "id,name,number,isbycurrency,defaultcurrency,bankaccountnumber,currency,bank";
        List<QFilter> qfilters = new ArrayList<>();
        if(selectedOrgIdList!=null&&selectedOrgIdList.size()>0){
            qfilters.add(new QFilter("company.id", "in", selectedOrgIdList));
        }
        // 判断具备银行接口的账户
        qfilters.add(new QFilter("issetbankinterface", "=", "1"));

        if (selectedBankIdList != null && selectedBankIdList.size() > 0) {
            //查询开户银行是企业自身还是银行类别
            DynamicObject acountBankTempDO = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                    selectProperties,
                    new QFilter[]{new QFilter("bank.id", "in", selectedBankIdList)
                            .and(VisibleVirtualAcctHelper.notVirtualAcctQf())});
            if(EmptyUtil.isNoEmpty(acountBankTempDO)){
                qfilters.add(new QFilter("bank.id", "in", selectedBankIdList));
            }else{
                qfilters.add(new QFilter("bank.bank_cate.id", "in", selectedBankIdList));
            }
        }
        qfilters.add((VisibleVirtualAcctHelper.notVirtualAcctQf()));
        qfilters.add(new QFilter("bank.finorgtype.number", "!=", "FI-015"));
        accountBanks = BusinessDataServiceHelper.load("bd_accountbanks",
                selectProperties,
                qfilters.toArray(new QFilter[0]));
    }

    /**
     * Its body runs once per page, guarded by the isPageOpen flag.
     */
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {

        if (getPageCache().get("isPageOpen") == null) {

            getPageCache().put("isPageOpen", "true");
            String firstOrgId = null;

            // On a default open, picks from the company column's items the login org if it is
            // listed, else the column's first default value, else the first item. For example,
            // items 100 and 200, login org 300 and no default give 100.
            if (isDefaultOpen()) {

                for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    String fieldName = commonFilterColumn.getFieldName();
                    if (fieldName.startsWith("company.name")) {
                        List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                        if (orgItems != null && orgItems.size() > 0) {
                            // 优先取登录组织，否则取默认值，再否则取第一个组织
                            String loginOrg = String.valueOf(RequestContext.get().getOrgId());
                            for (int i = 0; i < orgItems.size(); i++) {
                                ComboItem item = orgItems.get(i);
                                if (item.getValue().equals(loginOrg)) {
                                    firstOrgId = loginOrg;
                                    break;
                                }
                            }
                            if (firstOrgId == null) {
                                List<Object> defaultVals = commonFilterColumn.getDefaultValues();
                                if (defaultVals != null && defaultVals.size() > 0) {
                                    firstOrgId = (String) defaultVals.get(0);
                                } else {
                                    firstOrgId = orgItems.get(0).getValue();
                                }
                            }
                        }
                    }
                }
            } else {
                // When opened with setDefaultFilters, the company id comes from the company.name
                // custom parameter instead; toString is called on it, so the parameter must be
                // present.
                firstOrgId = getView().getFormShowParameter().getCustomParam("company.name").toString();
            }

            // A found company replaces the selected list; if none was found, the list is kept as
            // it is and company.name is cached as null.
            if (firstOrgId != null) {
                selectedOrgIdList.clear();
            }
            if (firstOrgId != null) {
                selectedOrgIdList.add(Long.valueOf(firstOrgId));
            }
            // The selection is also kept in the page cache as JSON.
            cacheSelectedOrgIdList(selectedOrgIdList);
            getPageCache().put("company.name", firstOrgId);

        }
    }

    protected boolean isDefaultOpen() {
        FormShowParameter parameters = this.getView().getFormShowParameter();
        // True when no setDefaultFilters parameter was passed.
        return parameters.getCustomParam("setDefaultFilters") == null ? true : false;
    }

    private void cacheSelectedOrgIdList(List<Object> selectedOrgIdList) {
        if (selectedOrgIdList != null) {
            getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        } else {
            getPageCache().put("selectedOrgIdList", null);
        }
    }

    /**
     * Appends the login org to the selected companies and loads accounts for them. It then sets
     * the model's currency field to the first currency of the first account, which is the default
     * currency when that account has one; nothing is set when there are no accounts or no
     * currencies.
     */
    public void afterCreateNewData(EventObject e){
        Long loginOrg = RequestContext.get().getOrgId();
        selectedOrgIdList.add(loginOrg);
        this.initAccountBanks(selectedOrgIdList);
        List<ComboItem> acctItems = this.initAcctItemsList();
        if(acctItems.size()>0){
            List<ComboItem> currencyItems = this.initCurrencyItemsList(acctItems.get(0).getValue());
            if(currencyItems.size()>0){
                this.getModel().setValue("currency",Long.valueOf(currencyItems.get(0).getValue()));
            }
        }
    }

    // 银行账户F7排除FI-015类型的金融机构
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Only the account lookup gets the extra condition; other F7 fields are left untouched.
        String fieldName = event.getFieldName();
        if("accountbank.id".equals(fieldName)){
            event.addCustomQFilter(new QFilter("bank.finorgtype.number", "!=", "FI-015"));
        }
    }


}
