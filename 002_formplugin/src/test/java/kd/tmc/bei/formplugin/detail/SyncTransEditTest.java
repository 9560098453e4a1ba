/*
 * Tests the bei_synctransdetail dialog, which is opened with a list of account ids in its
 * accountBankIds custom parameter. setUp stores a granted org with the bei008 app parameter on,
 * plus two interface accounts in normal status: A1, and B1, which has an enabled QUERY
 * bank-function entry carrying a predicted open date. The bank gateway holds one detail, D1, for
 * A1. The tests check the preset accounts and the lookup filter, the date and permit checks of
 * sync, and that an empty account list stores nothing.
 */
package kd.tmc.bei.formplugin.detail;

import static kd.tmc.bei.formplugin.Fixture.grantedOrg;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.BankGateway;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.util.DateUtils;

/** Issue 7 job 4: the online detail sync dialog. */
class SyncTransEditTest {
    DynamicObject org;
    DynamicObject a;
    DynamicObject b;

    @BeforeEach
    void setUp() {
        Store.clear();
        BankGateway.clear();
        org = grantedOrg("O1");
        save("bos_appparam", "appid", "bei", "org", org, "bei008", true);
        a = save("bd_accountbanks", "bankaccountnumber", "A1", "company", org, "issetbankinterface", true, "acctstatus", "normal");
        b = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        // B1's entry gets a predicted open date later than the sync range used below, and the
        // tests expect sync to refuse B1 by name.
        DynamicObject entry = b.getDynamicObjectCollection("entry").addNew();
        entry.set("e_enable", "1");
        entry.set("e_bankfunction", BankFuncEnum.QUERY.getValue());
        entry.set("e_predictopendate", DateUtils.stringToDate("2026-04-10", "yyyy-MM-dd"));
        save(b, "bankaccountnumber", "B1", "company", org, "issetbankinterface", true, "acctstatus", "normal");
        // Only A1 has a detail at the gateway, and it falls inside the range used in the
        // successful sync.
        BankGateway.addDetail("A1", new JSONObject().fluentPut("detailSeqId", "D1").fluentPut("transDate", "2026-03-02").fluentPut("debitAmount", 3));
    }

    FormView open(DynamicObject... accounts) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bei_synctransdetail");
        // The ids are passed as a List of Long, each cast from an account's primary key.
        p.setCustomParam("accountBankIds", Arrays.asList(Arrays.stream(accounts).map(o -> (Long) o.getPkValue()).toArray(Long[]::new)));
        return Forms.open(p);
    }

    static void dates(FormView view, String start, String end) {
        view.getModel().setValue("startdate", DateUtils.stringToDate(start, "yyyy-MM-dd"));
        view.getModel().setValue("enddate", DateUtils.stringToDate(end, "yyyy-MM-dd"));
    }

    @Test
    void accountsArePrefilledAndTheLookupOffersInterfaceAccountsOfGrantedCompanies() {
        FormView view = open(a, b);
        DynamicObjectCollection rows = (DynamicObjectCollection) view.getModel().getValue("accountbank");
        assertEquals("B1", rows.get(1).getDynamicObject("fbasedataid").getString("bankaccountnumber"));
        // The account lookup's filter must mention both the interface flag and the account status
        // fields.
        String filter = String.valueOf(view.f7("accountbank").getListFilterParameter().getFilter());
        assertTrue(filter.contains("issetbankinterface") && filter.contains("acctstatus"), filter);
    }

    @Test
    void syncChecksTheDatesAndPermitsThenDownloadsAndReturnsToTheParent() {
        FormView view = open(a, b);
        // A start after the end is refused and sync returns null. The long range set next is
        // refused too, and both refusals leave messages carrying the phrase checked at the end.
        dates(view, "2026-03-10", "2026-03-01");
        assertNull(view.invokeOperation("sync"));
        dates(view, "2026-01-01", "2026-04-05");
        assertNull(view.invokeOperation("sync"));
        // A dialog holding only B1 returns null, and its first message names B1.
        FormView onlyB = open(b);
        dates(onlyB, "2026-03-01", "2026-03-31");
        assertNull(onlyB.invokeOperation("sync"));
        assertTrue(onlyB.getMessages().get(0).contains("B1"));
        dates(view, "2026-03-01", "2026-03-31");
        // With A1 and B1, the sync runs and lists B1 among its errors. It stores A1's single
        // detail D1, returns the close marker, and shows the B1 message in the parent view.
        assertTrue(view.invokeOperation("sync").getAllErrorInfo().stream().anyMatch(e -> e.getMessage().contains("B1")));
        assertEquals(1, BusinessDataServiceHelper.load("bei_transdetail", "id", null).length);
        assertEquals("close", ((Map<?, ?>) view.getReturnData()).get("close"));
        assertTrue(view.getParentView().getMessages().get(0).contains("B1"));
        assertTrue(view.getMessages().get(0).contains("三个月") && view.getMessages().get(1).contains("三个月"));
    }

    @Test
    void syncWithNoAccountStoresNoDetail() {
        // With no accounts, the sync stores no detail at all.
        FormView view = open();
        dates(view, "2026-03-01", "2026-03-31");
        view.invokeOperation("sync");
        assertEquals(0, BusinessDataServiceHelper.load("bei_transdetail", "id", null).length);
    }
}
