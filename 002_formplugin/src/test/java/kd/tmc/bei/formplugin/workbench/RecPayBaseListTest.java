/*
 * Tests the bei_intelpay list's row and account filtering. Orgs come from Fixture.grantedOrg, and
 * one am app param per org says whether FI-015 accounts are shown. Rows are checked in order
 * through rowIds, and the account F7 filter through filterF7.
 */
package kd.tmc.bei.formplugin.workbench;

import static kd.tmc.bei.formplugin.Fixture.grantedOrg;
import static kd.tmc.bei.formplugin.Fixture.rowIds;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class RecPayBaseListTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @Test
    void showsRowsOfAuthorisedOrgsButHidesClearingHouseRowsWhereTheParamSaysSo() {
        DynamicObject hiding = grantedOrg("A");
        DynamicObject showing = grantedOrg("B");
        save("bos_appparam", "appid", "am", "org", hiding.getPkValue(), "isshowinternalaccount", false);
        save("bos_appparam", "appid", "am", "org", showing.getPkValue(), "isshowinternalaccount", true);
        DynamicObject notGranted = save("bos_org", "name", "C");
        // finorgtype is stored directly on each account here, FI-015 for innerA and innerB.
        DynamicObject innerA = save("bd_accountbanks", "finorgtype", "FI-015");
        DynamicObject bankA = save("bd_accountbanks", "finorgtype", "FI-001");
        DynamicObject innerB = save("bd_accountbanks", "finorgtype", "FI-015");
        save("bei_intelpay", "company", hiding, "accountbank", innerA);
        DynamicObject shown1 = save("bei_intelpay", "company", hiding, "accountbank", bankA);
        DynamicObject shown2 = save("bei_intelpay", "company", showing, "accountbank", innerB);
        save("bei_intelpay", "company", notGranted, "accountbank", bankA);

        FormView list = Forms.openList("bei_intelpay");

        // Kept are hiding's FI-001 row and showing's FI-015 row. Dropped are hiding's FI-015 row,
        // because of its param, and the row of org C, which was never granted.
        assertEquals(Arrays.asList(shown1.getPkValue(), shown2.getPkValue()), rowIds(list));
        List<QFilter> f7 = list.filterF7("accountbank.name", "bd_accountbanks");
        // The account F7 is limited by org to the two granted orgs, in grant order.
        assertEquals("org", f7.get(0).getProperty());
        assertEquals(Arrays.asList(hiding.getPkValue(), showing.getPkValue()), f7.get(0).getValue());
    }
}
