/*
 * Tests for the missing-record list. Each test clears the store and opens bei_missingrecord as a
 * list. The first test checks that the log button needs a selected record and then opens that
 * record's log. The second checks that the completecheck operation fills the list.
 */
package kd.tmc.bei.formplugin.missing;

import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.tmc.fbp.common.util.DateUtils;

class MissingRecordListTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @Test
    void logNeedsASelectedRecordAndOpensItsLog() {
        DynamicObject missing = save("bei_missingrecord", "checkresultdesc", "x");
        FormView list = Forms.openList("bei_missingrecord");
        // With no row selected, the click shows no form.
        list.clickItem("btn_log");
        assertTrue(list.getShownForms().isEmpty());

        list.selectRows(missing.getPkValue());
        list.clickItem("btn_log");
        // The log opens as a new main tab, and its missingId custom param carries the selected
        // record's primary key.
        FormView log = list.lastShownForm();
        assertEquals("bei_missinglog", log.getFormShowParameter().getFormId());
        assertEquals(ShowType.MainNewTabPage, log.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(missing.getPkValue(), log.getFormShowParameter().getCustomParam("missingId"));
    }

    @Test
    void completeCheckShowsTheNewMissingRecords() {
        DynamicObject acct = save("bd_accountbanks", "bankaccountnumber", "A-1");
        save("bei_transdetail", "accountbank", acct, "currency", save("bd_currency", "number", "CNY"),
                "bizdate", DateUtils.getCurrentDate(), "creditamount", BigDecimal.TEN);
        FormView list = Forms.openList("bei_missingrecord");
        assertTrue(list.getListRows().isEmpty());
        // The detail saved above has an account, a currency, today's bizdate and a credit amount.
        // After completecheck the list holds one missing record on that account.
        list.invokeOperation("completecheck");
        assertEquals(1, list.getListRows().size());
        assertEquals(acct.getPkValue(), list.getListRows().get(0).get("accountbank_id"));
    }
}
