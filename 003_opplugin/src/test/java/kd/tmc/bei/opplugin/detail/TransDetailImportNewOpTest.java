/*
 * Tests importing rows into bei_betransdetail_imp through BatchImportHost.importData, which
 * returns an ImportLogger holding failed row numbers and per-row messages. setUp grants user 1 the
 * fixture organisation, enables a code rule with prefix IMP for the entity and enables one
 * cas_recpayrule. The second test clears the store again so it runs without that code rule and pay
 * rule. The logger numbers rows from 1, so failed row numbers and message keys are the list
 * position plus one.
 */
package kd.tmc.bei.opplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportHost;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TransDetailImportNewOpTest {
    private ImportFixture fx;

    @BeforeEach
    void setUp() {
        Store.clear();
        fx = new ImportFixture();
        // Permission is granted for the fixture organisation only, which is why rows on accounts
        // of other organisations fail.
        ImportFixture.save("perm_userorg", "user", 1L, "org", fx.org.getPkValue());
        ImportFixture.save("bos_coderule", "bizobject", "bei_betransdetail_imp", "prefix", "IMP", "enable", true);
        ImportFixture.save("cas_recpayrule", "name", "Rule A", "enable", true);
    }

    @Test
    void savesGoodRowsWithDefaultsAndLogsEveryFailedRow() {
        // Account 7777 belongs to an organisation user 1 has no rights on, and 8888 has no
        // organisation at all. Both accounts exist, so these rows fail on permission and not as
        // unknown accounts.
        DynamicObject otherOrg = ImportFixture.save("bos_org", "number", "ORG2", "name", "Org two");
        fx.account("7777", otherOrg, false, false);
        fx.account("8888", null, false, false);
        JSONObject usdRow = ImportFixture.row("6222", "D7", "U7", "2024-03-01", "2024-03-01 12:00:00", 5, 1105);
        usdRow.put("currency", ImportFixture.ref("number", "USD"));
        // noAccountRow drops accountbank entirely, so its error message names an empty account
        // number.
        JSONObject noAccountRow = ImportFixture.row("6222", "D9", "U9", "2024-03-01", null, 1, 1);
        noAccountRow.remove("accountbank");
        List<JSONObject> rows = Arrays.asList(
                ImportFixture.row("6222", "D1", "U1", "2024-03-01", "2024-03-01 09:00:00", 100, 1100),
                ImportFixture.row("6222", "D2", "U2", "2024-03-01", null, 1, 1),
                ImportFixture.row("6222", "D3", "U2", "2024-03-01", null, 1, 1),
                ImportFixture.row("6222", "D4", "U4", "2024-03-01", "2024-03-02 10:00:00", 1, 1),
                ImportFixture.row("9999", "D5", "U5", "2024-03-01", null, 1, 1),
                ImportFixture.row("7777", "D6", "U6", "2024-03-01", null, 1, 1),
                usdRow,
                ImportFixture.row("8888", "D8", "U8", "2024-03-01", null, 1, 1),
                noAccountRow);

        ImportLogger log = BatchImportHost.importData("bei_betransdetail_imp", "cas", rows);

        // Only row 1 (D1) passes. Rows 2 and 3 share bank key U2 and both fail, with row 3
        // carrying the duplicate message. Row 4's transaction time falls on 2024-03-02 while its
        // date is 2024-03-01.
        assertEquals(new HashSet<>(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 9)), log.getFailedRows());
        assertEquals("已存在相同银行主键（U2）数据，为保证数据唯一，本条数据引入失败", log.getMessages().get(3).get(0));
        assertEquals("交易日期【2024/03/01】与交易时间【2024/03/02】的日期不一致，无法导入。", log.getMessages().get(4).get(0));
        assertEquals("系统不存在bankaccountnumber为9999的银行账户", log.getMessages().get(5).get(0));
        assertEquals("您没有Org two组织的离线明细引入权限。", log.getMessages().get(6).get(0));
        assertEquals("填写的币别在对应银行账户中不存在，请先维护对应币别再引入。", log.getMessages().get(7).get(0));
        assertEquals("您没有组织的离线明细引入权限。", log.getMessages().get(8).get(0));
        assertEquals("系统不存在bankaccountnumber为的银行账户", log.getMessages().get(9).get(0));

        // Only D1 is stored. The checks below cover the defaults the import fills in: datasource,
        // the import flag, an IMP-numbered billno, the rule name, the company from the account, a
        // positive sortno and a generated bankcheckflag.
        DynamicObject[] saved = BusinessDataServiceHelper.load("bei_betransdetail_imp", "", null);
        assertEquals(1, saved.length);
        DynamicObject d = saved[0];
        assertEquals("D1", d.getString("detailid"));
        assertEquals("import", d.getString("datasource"));
        assertTrue(d.getBoolean("isdataimport"));
        assertTrue(d.getString("billno").startsWith("IMP"));
        assertEquals("Rule A", d.getString("rulename"));
        assertEquals(fx.org.getPkValue(), d.get("company.id"));
        assertTrue(d.getLong("sortno") > 0L);
        assertFalse(d.getString("bankcheckflag").isEmpty());
        // The import also has side effects: the 2024-03-01 balance takes D1's 1100,
        // tda_transdetailsum counts one, and a tda_bigamount row records D1's billno.
        assertEquals(0, new BigDecimal(1100).compareTo(fx.balance("2024-03-01").getBigDecimal("amount")));
        assertEquals(1, BusinessDataServiceHelper.load("tda_transdetailsum", "count", null)[0].getInt("count"));
        assertEquals(d.getString("billno"), BusinessDataServiceHelper.load("tda_bigamount", "billno", null)[0].getString("billno"));
    }

    @Test
    void withoutACodeRuleRowsNeedTheirOwnNumber() {
        Store.clear();
        fx = new ImportFixture();
        // allorg true grants every organisation, so permission cannot cause a failure here and
        // only the missing code rule matters.
        ImportFixture.save("perm_userorg", "user", 1L, "allorg", true);
        JSONObject numbered = ImportFixture.row("6222", "D2", "U2", "2024-03-01", null, 1, 1);
        numbered.put("billno", "OWN-1");
        ImportLogger log = BatchImportHost.importData("bei_betransdetail_imp", "cas",
                Arrays.asList(ImportFixture.row("6222", "D1", "U1", "2024-03-01", null, 1, 1), numbered));
        // With no code rule to number it, the row without its own billno fails. The row with
        // billno OWN-1 is saved under that number.
        assertEquals(Arrays.asList("交易明细编号不存在，不允许更新数据，请启用合适的交易明细编码规则。"), log.getMessages().get(1));
        DynamicObject[] saved = BusinessDataServiceHelper.load("bei_betransdetail_imp", "", null);
        assertEquals(1, saved.length);
        assertEquals("OWN-1", saved[0].getString("billno"));
    }
}
