package kd.tmc.bei.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RecPayBaseListTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject saved(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void showsRowsOfAuthorisedOrgsButHidesClearingHouseRowsWhereTheParamSaysSo() {
        DynamicObject hiding = saved("bos_org", "name", "A");
        DynamicObject showing = saved("bos_org", "name", "B");
        saved("bos_appparam", "appid", "am", "org", hiding.getPkValue(), "isshowinternalaccount", false);
        saved("bos_appparam", "appid", "am", "org", showing.getPkValue(), "isshowinternalaccount", true);
        DynamicObject notGranted = saved("bos_org", "name", "C");
        saved("perm_userorg", "user", 1L, "org", hiding.getPkValue());
        saved("perm_userorg", "user", 1L, "org", showing.getPkValue());
        DynamicObject innerA = saved("bd_accountbanks", "finorgtype", "FI-015");
        DynamicObject bankA = saved("bd_accountbanks", "finorgtype", "FI-001");
        DynamicObject innerB = saved("bd_accountbanks", "finorgtype", "FI-015");
        saved("bei_intelpay", "company", hiding, "accountbank", innerA);
        DynamicObject shown1 = saved("bei_intelpay", "company", hiding, "accountbank", bankA);
        DynamicObject shown2 = saved("bei_intelpay", "company", showing, "accountbank", innerB);
        saved("bei_intelpay", "company", notGranted, "accountbank", bankA);

        FormView list = Forms.openList("bei_intelpay");

        List<Object> rows = list.getListRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.asList(shown1.getPkValue(), shown2.getPkValue()), rows);
        List<QFilter> f7 = list.filterF7("accountbank.name", "bd_accountbanks");
        assertEquals("org", f7.get(0).getProperty());
        assertEquals(Arrays.asList(hiding.getPkValue(), showing.getPkValue()), f7.get(0).getValue());
    }
}
