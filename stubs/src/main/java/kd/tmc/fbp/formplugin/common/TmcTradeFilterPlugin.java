// Replacement of the shared treasury library's filter-panel form plug-in base: org, bank and account combos and cached filters.
package kd.tmc.fbp.formplugin.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;

public abstract class TmcTradeFilterPlugin extends AbstractFormPlugin {
    protected List<Object> selectedOrgIdList = new ArrayList<>();
    protected List<Object> selectedBankIdList = new ArrayList<>();
    protected DynamicObject[] accountBanks = new DynamicObject[0];

    /**
     * Marks the page open and sets the panel up: the authorized orgs with the login org (else the first) chosen, then
     * the banks and accounts (with a bank interface, not virtual) of that org, the first chosen where input is required.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        getPageCache().put("isPageOpen", "true");
        List<FilterColumn> columns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn column : columns) {
            CommonFilterColumn c = (CommonFilterColumn) column;
            if ("company.name".equals(c.getFieldName())) {
                if (c.getComboItems().isEmpty()) {
                    c.setComboItems(orgItems());
                }
                String login = String.valueOf(RequestContext.get().getOrgId());
                String chosen = c.getComboItems().contains(new ComboItem(null, login)) ? login
                        : !c.getDefaultValues().isEmpty() ? String.valueOf(c.getDefaultValues().get(0))
                        : c.getComboItems().isEmpty() ? null : c.getComboItems().get(0).getValue();
                selectedOrgIdList = new ArrayList<>();
                if (chosen != null) {
                    selectedOrgIdList.add(Long.valueOf(chosen));
                    c.setDefaultValues(new Object[]{chosen});
                }
            }
        }
        initAccountBanks(selectedOrgIdList);
        for (FilterColumn column : columns) {
            CommonFilterColumn c = (CommonFilterColumn) column;
            if ("bank.bank_cate.name".equals(c.getFieldName())) {
                chooseFirst(c, initBankItemsList());
            } else if ("accountbank.bankaccountnumber".equals(c.getFieldName())) {
                chooseFirst(c, initAcctItemsList());
            }
        }
    }

    private static void chooseFirst(CommonFilterColumn c, List<ComboItem> items) {
        c.setComboItems(items);
        if (c.isMustInput() && !items.isEmpty()) {
            c.setDefaultValues(new Object[]{items.get(0).getValue()});
        }
    }

    private List<ComboItem> orgItems() {
        List<Long> ids = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                getView().getFormShowParameter().getAppId(), "bei_bankbalance", "47150e89000000ac");
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter("id", "in", ids).toArray())) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
        }
        return items;
    }

    /** Loads the bank accounts with a bank interface of the given orgs (all when none) and chosen banks. */
    protected void initAccountBanks(List<Object> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter("company.id", "in", orgIds));
        }
        if (selectedBankIdList != null && !selectedBankIdList.isEmpty()) {
            filters.add(new QFilter("bank.id", "in", selectedBankIdList).or(new QFilter("bank.bank_cate.id", "in", selectedBankIdList)));
        }
        filters.add(new QFilter("issetbankinterface", "=", "1"));
        filters.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", "id,bankaccountnumber,company,bank",
                filters.toArray(new QFilter[0]));
    }

    /** The banks of the loaded accounts: their bank category, else the bank itself. */
    protected List<ComboItem> initBankItemsList() {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject acct : accountBanks) {
            DynamicObject bank = acct.getDynamicObject("bank");
            DynamicObject shown = bank == null || bank.getDynamicObject("bank_cate") == null ? bank : bank.getDynamicObject("bank_cate");
            ComboItem item = shown == null ? null : new ComboItem(new LocaleString(shown.getString("name")), shown.getString("id"));
            if (item != null && !items.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /** The loaded accounts, captioned by number, valued by id. */
    protected List<ComboItem> initAcctItemsList() {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject acct : accountBanks) {
            ComboItem item = new ComboItem(new LocaleString(acct.getString("bankaccountnumber")), acct.getString("id"));
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /** The filters cached as "qfilters" (a JSON list of serialized filters); empty when none. */
    protected List<QFilter> getQFilterFromPagCache() {
        return fromPageCache(getPageCache());
    }

    /** The filters a page cached as "qfilters"; the dynamic list base reads them the same way. */
    public static List<QFilter> fromPageCache(IPageCache pageCache) {
        List<QFilter> filters = new ArrayList<>();
        String text = pageCache.get("qfilters");
        if (text != null && !text.isEmpty()) {
            for (String one : SerializationUtils.fromJsonStringToList(text, String.class)) {
                filters.add(QFilter.fromSerializedString(one));
            }
        }
        return filters;
    }
}
