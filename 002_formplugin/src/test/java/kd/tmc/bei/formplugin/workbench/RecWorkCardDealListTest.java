/*
 * Tests the receipt workbench list on bei_intelrec. The list is opened through Fixture.listParam,
 * sometimes with company and bizdate QFilters. Its model fields hold card counts and amounts, a
 * tab switches the listed rows, and the rec_panel card opens a cas_recbill list. Each test clears
 * the store and builds details with detail. Rows with receredtype 0 count on the noaccounted card,
 * and rows with 3 count on the accounted card.
 */
package kd.tmc.bei.formplugin.workbench;

import static kd.tmc.bei.formplugin.Fixture.listParam;
import static kd.tmc.bei.formplugin.Fixture.rowIds;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

class RecWorkCardDealListTest {
    /**
     * Midnight of the card day. The filter below spans DAY up to, but not including, the next day.
     */
    private static final Date DAY = DateUtils.stringToDate("2026-03-10 00:00:00", "yyyy-MM-dd HH:mm:ss");

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject detail(DynamicObject org, String receredtype, String amount, Date bizdate) {
        return save("bei_intelrec", "company", org, "receredtype", receredtype, "creditamount", new BigDecimal(amount), "bizdate", bizdate);
    }

    @Test
    void cardsCountTheFilteredDetailsTabsSwitchTheListAndTheReceiptCardOpensTheBills() {
        DynamicObject org = save("bos_org", "name", "A");
        DynamicObject other = save("bos_org", "name", "B");
        // 100.004 + 50 = 150.004, which shows as 150.00 at two decimals. Adding 30.5 gives 180.50
        // on the all card.
        DynamicObject pending1 = detail(org, "0", "100.004", DAY);
        DynamicObject pending2 = detail(org, "0", "50", DAY);
        DynamicObject accounted = detail(org, "3", "30.5", DAY);
        // Left out by the company filter.
        detail(other, "0", "999", DAY);
        // Left out by the date filter, being ten days before DAY.
        detail(org, "0", "7", DateUtils.getNextDay(DAY, -10));
        // Counted on the rec card as 1 bill for 20: status B, from bei_intelrec, on DAY, for org.
        // The D-status bill below is not counted.
        DynamicObject inProgress = save("cas_recbill", "billstatus", "B", "sourcebilltype", "bei_intelrec",
                "bizdate", DAY, "org", org, "actrecamt", new BigDecimal("20"));
        save("cas_recbill", "billstatus", "D", "sourcebilltype", "bei_intelrec", "bizdate", DAY, "org", org, "actrecamt", BigDecimal.ONE);

        ListShowParameter param = listParam("bos_list", "bei_intelrec");
        param.getListFilterParameter().getQFilters().add(new QFilter("company.id", "in", Collections.singletonList(org.getPkValue())));
        param.getListFilterParameter().getQFilters().add(new QFilter("bizdate", ">=", DAY).and(new QFilter("bizdate", "<", DateUtils.getNextDay(DAY, 1))));
        FormView list = Forms.open(param);

        IDataModel model = list.getModel();
        assertEquals(2L, model.getValue("noaccounted_num"));
        assertEquals(new BigDecimal("150.00"), model.getValue("noaccounted_amount"));
        assertEquals(1L, model.getValue("accounted_num"));
        assertEquals(new BigDecimal("30.50"), model.getValue("accounted_amount"));
        assertEquals(3L, model.getValue("all_num"));
        assertEquals(new BigDecimal("180.50"), model.getValue("all_amount"));
        assertEquals(1L, model.getValue("rec_count"));
        assertEquals(new BigDecimal("20.00"), model.getValue("rec_amount"));
        // The default tab lists only the receredtype 0 rows that pass the filters.
        assertEquals(Arrays.asList(pending1.getPkValue(), pending2.getPkValue()), rowIds(list));

        // The alrecord tab switches the list to the accounted row.
        list.selectTab("recordstatustab", "alrecord");
        assertEquals(Collections.singletonList(accounted.getPkValue()), rowIds(list));

        // The card opens the cas_recbill list with org.id as a list of strings and bizdate as
        // matching start and end date strings. It lists only the B-status bill.
        list.click("rec_panel");
        FormView bills = list.lastShownForm();
        ListShowParameter shown = (ListShowParameter) bills.getFormShowParameter();
        assertEquals("cas_recbill", shown.getBillFormId());
        assertEquals(Collections.singletonList(org.getPkValue().toString()), shown.getCustomParam("org.id"));
        assertEquals(Arrays.asList("2026-03-10", "2026-03-10"), shown.getCustomParam("bizdate"));
        assertEquals(Collections.singletonList(inProgress.getPkValue()), rowIds(bills));
    }

    @Test
    void aSearchRecountsTheCardsAndRereadsTheRowsOfTheSearchedOrg() {
        DynamicObject org = save("bos_org", "name", "A");
        DynamicObject other = save("bos_org", "name", "B");
        detail(org, "0", "100", DAY);
        DynamicObject searched = detail(other, "0", "999", DAY);
        DynamicObject inProgress = save("cas_recbill", "billstatus", "B", "sourcebilltype", "bei_intelrec",
                "bizdate", DAY, "org", other, "actrecamt", new BigDecimal("20"));
        FormView list = Forms.open(listParam("bos_list", "bei_intelrec"));
        // With no filters, the pending details of both orgs are counted.
        assertEquals(2L, list.getModel().getValue("noaccounted_num"));

        // The search passes a company QFilter together with the chosen values. The cards recount
        // to the other org's 999 detail, the rows are reread, and the rec card and its bill list
        // follow that org.
        list.search(Collections.singletonList(new QFilter("company.id", "in", Collections.singletonList(other.getPkValue()))),
                Collections.singletonMap("company.id", Collections.singletonList(other.getPkValue())), "company.id", null);
        assertEquals(1L, list.getModel().getValue("noaccounted_num"));
        assertEquals(new BigDecimal("999.00"), list.getModel().getValue("noaccounted_amount"));
        assertEquals(Collections.singletonList(searched.getPkValue()), rowIds(list));
        assertEquals(1L, list.getModel().getValue("rec_count"));
        list.click("rec_panel");
        assertEquals(Collections.singletonList(inProgress.getPkValue()), rowIds(list.lastShownForm()));
    }
}
