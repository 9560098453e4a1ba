/*
 * Checks AutoMatchServiceHelper.excute, both called directly and dispatched through
 * AutoMatchHelperService. The store holds one paid detail of 100, an unlocked pay bill P001 of 100
 * at status C, and a bank journal row whose sourcebillid is that bill. A match is expected to
 * account the detail, raise the bill's matched amount, append the bank check flag to bill and
 * journal, move the bill from status C to D, and record a tracker row. A cancel is expected to
 * undo each of these, and a bill that is already locked makes the whole match fail with nothing
 * changed.
 */
package kd.tmc.bei.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

class AutoMatchServiceTest {
    /**
     * A fixed business date lets bill dates be compared for equality.
     */
    private static final Date DAY = new Date(1700000000000L);
    private DynamicObject detail;
    private DynamicObject payBill;
    private DynamicObject journal;

    @BeforeEach
    void setUp() {
        Store.clear();
        detail = save("bei_transdetail_cas", "billno", "D001", "receredtype", "0", "debitamount", new BigDecimal("100"),
                "bizdate", DAY, "bankcheckflag", "F1");
        payBill = save("cas_paybill", "billno", "P001", "billstatus", "C", "actpayamt", new BigDecimal("100"),
                "preamountpay", BigDecimal.ZERO, "ispreflag", "0", "matchflag", "0", "bankcheckflag", null, "acttradedate", null);
        journal = save("cas_bankjournal", "sourcebillid", payBill.getPkValue(), "bankcheckflag", null);
    }

    /**
     * Takes field names and values as alternating pairs, sets them on a new object of the entity
     * and saves it. An odd count of arguments throws ArrayIndexOutOfBoundsException on the last
     * name.
     */
    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            obj.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Loads a fresh copy by primary key and the object's entity name, so assertions see what was
     * saved rather than the in-memory object.
     */
    private static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /** The bill is named by one of the pay bill's alias types, as the fund-bill match lists do. */
    private List<AutoMatchInfoParam> rows(Date bizDate) {
        // Matches detail D001 against bill P001 for the full 100, with bank check flag F1. bizDate
        // is a parameter so the cancel test can pass the date it expects the bill to fall back to.
        return Collections.singletonList(new AutoMatchInfoParam("bei_intelpay", "D001", (Long) detail.getPkValue(),
                "cas_paybill_cash", "P001", (Long) payBill.getPkValue(), null, 1L, null, new BigDecimal("100"), "F1", bizDate));
    }

    private void match() throws Exception {
        // Rule name R1 is keyed by the detail id, and the bill id goes in the last set. The first
        // test expects the detail to come out with rulename R1 and autorecorpay 1.
        AutoMatchServiceHelper.excute(rows(DAY), "automatch", Collections.singletonMap((Long) detail.getPkValue(), "R1"),
                true, new HashSet<>(Collections.singleton(payBill.getPkValue())));
    }

    @Test
    void matchLocksConfirmsReleasesAndPaysTheAuditedBill() throws Exception {
        match();
        DynamicObject d = reload(detail);
        assertEquals(ReceredtypeEnum.ACCOUNTED.getValue(), d.getString("receredtype"));
        assertEquals("automatch", d.getString("receredway"));
        assertEquals("R1", d.getString("rulename"));
        assertEquals("1", d.getString("smartmatch"));
        assertEquals("1", d.getString("autorecorpay"));
        assertEquals(payBill.getPkValue(), d.getDynamicObjectCollection("recedbillentry").get(0).get("e_recedbillid"));
        DynamicObject bill = reload(payBill);
        // preamountpay is back at 0 and ispreflag at "0", which shows the lock taken during the
        // match was released.
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("preamountpay")));
        assertEquals("0", bill.getString("ispreflag"));
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("matchamountpay")));
        assertEquals("1", bill.getString("matchflag"));
        assertEquals("F1", bill.getString("bankcheckflag"));
        assertEquals(DAY, bill.getDate("acttradedate"));
        assertEquals("D", bill.getString("billstatus"));
        DynamicObject j = reload(journal);
        assertEquals("F1", j.getString("bankcheckflag"));
        assertEquals("F1", j.getString("batchno"));
        assertEquals(1, QueryServiceHelper.query("botp_billtracker", "sbillid", null).size());
    }

    @Test
    void aBillLockedByAnotherOperationCancelsEveryServiceAndChangesNothing() {
        // Setting ispreflag "1" with 40 already in preamountpay leaves the bill locked before
        // match runs.
        payBill.set("ispreflag", "1");
        payBill.set("preamountpay", new BigDecimal("40"));
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        // The lock failure surfaces as KDException. The assertions after it expect the detail, the
        // bill amount and status, and the journal flag all unchanged.
        KDException e = assertThrows(KDException.class, this::match);
        assertTrue(e.getMessage().contains("已被其他操作锁定"));
        assertEquals("0", reload(detail).getString("receredtype"));
        assertEquals(0, new BigDecimal("40").compareTo(reload(payBill).getBigDecimal("preamountpay")));
        assertEquals("C", reload(payBill).getString("billstatus"));
        assertNull(reload(journal).getString("bankcheckflag"));
    }

    @Test
    void dispatchedCancelRestoresTheDetailTheBillAndTheJournal() throws Exception {
        // A second detail of 30, dated one day (86,400,000 ms) before DAY, is linked to P001 by an
        // entry row and a saved bill relation. The bill's matchamountpay is never set to 30 here,
        // yet the cancel below is expected to leave exactly 30, the amount of the link that
        // remains.
        DynamicObject other = save("bei_transdetail_cas", "billno", "D002", "debitamount", new BigDecimal("30"),
                "bizdate", new Date(DAY.getTime() - 86400000L));
        AutoMatchHelper.setRecedBillEntry(other, "cas_paybill", "P001", (Long) payBill.getPkValue(), 0L, null, new BigDecimal("30"));
        SaveServiceHelper.save(new DynamicObject[]{other});
        CasBotpHelper.batchSaveRelation(DBRouteConst.cas, "bei_intelpay", "cas_paybill",
                Collections.singletonList(Pair.of((Long) other.getPkValue(), (Long) payBill.getPkValue())));
        payBill.set("bankcheckflag", "F2");
        journal.set("bankcheckflag", "F2");
        SaveServiceHelper.save(new DynamicObject[]{payBill, journal});
        match();
        // The match appends F1 to the existing flag F2, separated by a comma.
        assertEquals("F2,F1", reload(payBill).getString("bankcheckflag"));

        // getBizDate is keyed by cas_paybill, not by the cas_paybill_cash alias used in rows. For
        // P001 it yields D002's earlier date, not DAY.
        Map<String, Map<Long, Date>> dates = AutoMatchServiceHelper.getBizDate(new DynamicObject[]{reload(detail)});
        Date otherDate = dates.get("cas_paybill").get((Long) payBill.getPkValue());
        assertEquals(other.getDate("bizdate"), otherDate);
        // This is the dispatched cancel: receredway and the rule map are null, and doexecute is
        // false.
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
                rows(otherDate), null, null, false, null);
        DynamicObject d = reload(detail);
        assertEquals("0", d.getString("receredtype"));
        assertNull(d.getString("receredway"));
        assertEquals("0", d.getString("smartmatch"));
        assertTrue(d.getDynamicObjectCollection("recedbillentry").isEmpty());
        DynamicObject bill = reload(payBill);
        // With only D002's link left, the test expects a matched amount of 30 and matchflag 2. It
        // also expects the flag back at F2 and acttradedate at D002's date.
        assertEquals(0, new BigDecimal("30").compareTo(bill.getBigDecimal("matchamountpay")));
        assertEquals("2", bill.getString("matchflag"));
        assertEquals("F2", bill.getString("bankcheckflag"));
        assertEquals(otherDate, bill.getDate("acttradedate"));
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("F2", reload(journal).getString("bankcheckflag"));
        // The tracker count is back to one, the row saved for D002 before the match.
        assertEquals(1, QueryServiceHelper.query("botp_billtracker", "sbillid", null).size());
    }

    @Test
    void twoDetailsMatchedToOneBillInOneCallAddUpAndCancelTogether() throws Exception {
        DynamicObject second = save("bei_transdetail_cas", "billno", "D002", "receredtype", "0", "debitamount", new BigDecimal("40"),
                "bizdate", DAY, "bankcheckflag", "F1");
        // Amounts 60 and 40 for one bill in one call add up to matchamountpay 100. Passing the
        // same list with doexecute false takes it back to 0.
        List<AutoMatchInfoParam> both = Arrays.asList(new AutoMatchInfoParam("bei_intelpay", "D001", (Long) detail.getPkValue(),
                "cas_paybill", "P001", (Long) payBill.getPkValue(), null, 1L, null, new BigDecimal("60"), "F1", DAY),
                new AutoMatchInfoParam("bei_intelpay", "D002", (Long) second.getPkValue(),
                "cas_paybill", "P001", (Long) payBill.getPkValue(), null, 1L, null, new BigDecimal("40"), "F1", DAY));
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute", both, "automatch", null, true, null);
        assertEquals(0, new BigDecimal("100").compareTo(reload(payBill).getBigDecimal("matchamountpay")));
        assertEquals(ReceredtypeEnum.ACCOUNTED.getValue(), reload(second).getString("receredtype"));
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute", both, null, null, false, null);
        assertEquals(0, BigDecimal.ZERO.compareTo(reload(payBill).getBigDecimal("matchamountpay")));
        assertEquals("0", reload(second).getString("receredtype"));
    }
}
