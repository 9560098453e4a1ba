/*
 * Tests the two lists over bei_elecbalancestate. The balance-statement list shows rows whose
 * isbalancestate is true. The statement list shows rows whose isbalancestate is false and that are
 * not on a virtual account. setUp saves four rows: S1 and S2 are balance statements, with only S1
 * having an org and a file. S3 is a plain statement with a file, and S4 is a plain statement on a
 * virtual account.
 */
package kd.tmc.bei.formplugin.elec;

import static kd.tmc.bei.formplugin.Fixture.file;
import static kd.tmc.bei.formplugin.Fixture.listParam;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;

class ElecStatementListsTest {
    private DynamicObject withOrg;
    private DynamicObject noOrg;
    private DynamicObject statement;

    @BeforeEach
    void setUp() {
        Store.clear();
        DynamicObject org = save("bos_org", "name", "Org A");
        DynamicObject virtual = save("bd_accountbanks", "bankaccountnumber", "V-1", "isvirtual", true);
        withOrg = save("bei_elecbalancestate", "billno", "S1", "isbalancestate", true, "company", org, "fileservicepath", file("/s/1.pdf", "%PDF-1"));
        noOrg = save("bei_elecbalancestate", "billno", "S2", "isbalancestate", true);
        statement = save("bei_elecbalancestate", "billno", "S3", "isbalancestate", false, "fileservicepath", file("/s/3.pdf", "%PDF-3"));
        save("bei_elecbalancestate", "billno", "S4", "isbalancestate", false, "accountbank", virtual);
    }

    private static FormView openList(String formId) {
        return Forms.open(listParam(formId, "bei_elecbalancestate"));
    }

    private static String billnos(FormView list) {
        return list.getListRows().stream().map(r -> r.getString("billno")).collect(Collectors.joining(","));
    }

    @Test
    void balanceStatementListGuardsMatchAndOpensQueryStatementsAndLinks() {
        FormView list = openList("bei_elecbalancestate_list");
        assertEquals("S1,S2", billnos(list));
        list.selectRows(withOrg.getPkValue(), noOrg.getPkValue());
        // Matching stops with a tip when a selected statement has no org, here S2.
        list.clickItem("tblbalancematch");
        assertEquals("tip: 当前组织为空，请先操作余额对账单查询获取组织权限", list.getMessages().get(0));

        // The query button opens the balance-statement query form.
        list.clickItem("tblqueryelecbalance");
        assertEquals("bei_queryelecbalance", list.lastShownForm().getFormShowParameter().getFormId());

        list.selectRows(withOrg.getPkValue());
        list.invokeOperation("viewstatement");
        assertEquals("bos_printpreview", list.lastShownForm().getFormShowParameter().getFormId());

        // Clicking S2's link is cancelled, and the list's last recorded operation is view with the
        // ishasright option set to "true".
        assertTrue(list.clickHyperLink(noOrg.getPkValue()).isCancel());
        FormOperate view = list.getOperations().get(list.getOperations().size() - 1);
        assertEquals("view", view.getOperateKey());
        assertEquals("true", view.getOption().getVariableValue("ishasright"));
    }

    @Test
    void statementListHidesBalanceStatementsAndVirtualAccountsAndOpensStatements() {
        // Only S3 passes: S1 and S2 are balance statements, and S4 is on a virtual account.
        FormView list = openList("bei_elecstatement_list");
        assertEquals("S3", billnos(list));
        list.selectRows(statement.getPkValue());
        // Both printpreview and viewstatement open a print preview of S3, and neither adds a
        // message.
        list.invokeOperation("printpreview");
        list.invokeOperation("viewstatement");
        assertEquals(Arrays.asList("bos_printpreview", "bos_printpreview"), list.getShownForms().stream()
                .map(f -> f.getFormShowParameter().getFormId()).collect(Collectors.toList()));
        assertEquals(Collections.emptyList(), list.getMessages());
    }
}
