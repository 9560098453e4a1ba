/*
 * Tests for the cascading common filters of the bank balance view. setUp saves two orgs, two bank
 * categories, two currencies, one branch per bank, a branch whose finorgtype is FI-015, and four
 * bank-interface accounts. It then logs in as the first org, and resetLoginOrg puts org 1 back
 * after each test. Each test opens bei_bankbalance_view and takes its first plug-in. It reads the
 * combo items the plug-in put on its filter event and the ids it cached on the page. It does this
 * before and after view.search calls that name the field just changed.
 */
package kd.tmc.bei.formplugin.online;

import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class OnlineFilterPluginTest {
    private DynamicObject org;
    private DynamicObject otherOrg;
    private DynamicObject icbc;
    private DynamicObject abc;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject icbcAcct;
    private DynamicObject abcAcct;
    private DynamicObject otherAcct;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = save("bos_org", "name", "A");
        otherOrg = save("bos_org", "name", "B");
        icbc = save("bd_bankcgsetting", "name", "ICBC");
        abc = save("bd_bankcgsetting", "name", "ABC");
        cny = save("bd_currency", "name", "CNY");
        usd = save("bd_currency", "name", "USD");
        DynamicObject settleType = save("bd_finorgtype", "number", "FI-015");
        DynamicObject icbcBranch = save("bd_finorginfo", "name", "ICBC 1", "bank_cate", icbc);
        DynamicObject abcBranch = save("bd_finorginfo", "name", "ABC 1", "bank_cate", abc);
        DynamicObject settleCentre = save("bd_finorginfo", "name", "Centre", "finorgtype", settleType);
        icbcAcct = account(org, icbcBranch, cny);
        // Adds USD as a second row in the account's currency collection, so the ICBC account
        // offers both CNY and USD. The save after it stores the added row.
        icbcAcct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", usd);
        save(icbcAcct);
        abcAcct = account(org, abcBranch, cny);
        // An account of org at the FI-015 branch. It is not among the bank or account items
        // asserted below.
        account(org, settleCentre, cny);
        // The only account of otherOrg, at the ICBC branch in USD. Switching the company must move
        // every dependent default onto it.
        otherAcct = account(otherOrg, icbcBranch, usd);
        // The login org drives the default company filter.
        RequestContext.get().setOrgId((Long) org.getPkValue());
    }

    @AfterEach
    void resetLoginOrg() {
        // Puts the context org back to 1, so the next test does not start logged in as this test's
        // org.
        RequestContext.get().setOrgId(1L);
    }

    private static DynamicObject account(DynamicObject company, DynamicObject bank, DynamicObject currency) {
        return save("bd_accountbanks", "company", company, "bank", bank, "defaultcurrency", currency,
                "issetbankinterface", true, "isvirtual", false, "bankaccountnumber", "N" + bank.getString("name"));
    }

    /**
     * Returns the combo values of the common filter column with the given field name, or null when
     * the plug-in's filter event has no such column.
     */
    private static List<String> items(OnlineFilterPlugin plugin, String fieldName) {
        for (FilterColumn column : plugin.event.getCommonFilterColumns()) {
            if (fieldName.equals(column.getFieldName())) {
                return ((CommonFilterColumn) column).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
            }
        }
        return null;
    }

    private static String id(DynamicObject obj) {
        return obj.getPkValue().toString();
    }

    /**
     * Builds the value map that view.search receives: one chosen id per filter field.
     * LinkedHashMap keeps them in company, bank, account, currency order.
     */
    private static Map<String, List<Object>> chosen(Object orgId, Object bankId, Object acctId, Object currencyId) {
        Map<String, List<Object>> chosen = new LinkedHashMap<>();
        chosen.put("company.id", Collections.singletonList(orgId));
        chosen.put("bank.bank_cate.id", Collections.singletonList(bankId));
        chosen.put("accountbank.id", Collections.singletonList(acctId));
        chosen.put("currency.id", Collections.singletonList(currencyId));
        return chosen;
    }

    @Test
    void filtersCascadeFromCompanyToBankAccountAndCurrency() {
        FormView view = Forms.open("bei_bankbalance_view");
        OnlineFilterPlugin plugin = (OnlineFilterPlugin) view.getPlugins().get(0);
        // At open, currency defaults to CNY. Bank items are ICBC then ABC, account items are only
        // the ICBC account, and currency items are that account's CNY and USD. The cache holds the
        // company and account ids.
        assertEquals(cny.getPkValue(), view.getModel().getValue("currency"));
        assertEquals(Arrays.asList(id(icbc), id(abc)), items(plugin, "bank.bank_cate.name"));
        assertEquals(Collections.singletonList(id(icbcAcct)), items(plugin, "accountbank.bankaccountnumber"));
        assertEquals(Arrays.asList(id(cny), id(usd)), items(plugin, "currency.name"));
        assertEquals(id(org), view.getPageCache().get("company.id"));
        assertEquals(id(icbcAcct), view.getPageCache().get("accountbank.id"));

        // Changing the bank to ABC narrows the accounts to the ABC account and caches it as the
        // account. Only its CNY currency is left.
        view.search(Collections.emptyList(), chosen(id(org), id(abc), id(icbcAcct), id(cny)), "bank.bank_cate.id", null);
        assertEquals(Collections.singletonList(id(abcAcct)), items(plugin, "accountbank.bankaccountnumber"));
        assertEquals(id(abcAcct), view.getPageCache().get("accountbank.id"));
        assertEquals(Collections.singletonList(id(cny)), items(plugin, "currency.name"));

        // Changing the company to otherOrg reduces the banks to ICBC and defaults the account and
        // currency to otherAcct and USD, although the map still carries the old account and
        // currency.
        view.search(Collections.emptyList(), chosen(id(otherOrg), id(abc), id(abcAcct), id(cny)), "company.id", null);
        assertEquals(id(otherOrg), view.getPageCache().get("company.id"));
        assertEquals(Collections.singletonList(id(icbc)), items(plugin, "bank.bank_cate.name"));
        assertEquals(id(otherAcct), view.getPageCache().get("accountbank.id"));
        assertEquals(id(usd), view.getPageCache().get("currency.id"));

        // The account F7's first filter is bank.finorgtype.number with value FI-015. The currency
        // F7 gets no filter.
        List<QFilter> acctF7 = view.filterF7("accountbank.id", "bd_accountbanks");
        assertEquals("bank.finorgtype.number", acctF7.get(0).getProperty());
        assertEquals("FI-015", acctF7.get(0).getValue());
        assertTrue(view.filterF7("currency.id", "bd_currency").isEmpty());
    }

    @Test
    void anAccountClickKeepsTheChosenAccountAsTheAccountDefault() {
        // Same bank and same account number as icbcAcct, so only its id tells the two apart.
        DynamicObject second = account(org, icbcAcct.getDynamicObject("bank"), cny);
        FormView view = Forms.open("bei_bankbalance_view");
        OnlineFilterPlugin plugin = (OnlineFilterPlugin) view.getPlugins().get(0);
        // Naming accountbank.id as the changed field keeps second as the cached account and as the
        // account column's only default, instead of the first account.
        view.search(Collections.emptyList(), chosen(id(org), id(icbc), id(second), id(cny)), "accountbank.id", null);
        assertEquals(id(second), view.getPageCache().get("accountbank.id"));
        for (FilterColumn column : plugin.event.getCommonFilterColumns()) {
            if ("accountbank.bankaccountnumber".equals(column.getFieldName())) {
                assertEquals(Collections.singletonList(id(second)), ((CommonFilterColumn) column).getDefaultValues());
            }
        }
    }
}
