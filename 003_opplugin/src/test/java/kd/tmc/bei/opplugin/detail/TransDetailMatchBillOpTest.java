/*
 * Tests the "matchbill" operation on bei_transdetail, which pairs a detail with a completed bill
 * whose bankcheckflag, amount, currency and account agree. It then writes the match to both sides
 * and records a bill link. The detail helper saves a detail with detail id "X" plus its billno, an
 * amount on the given side, receredtype "0", account 11, currency 1 and DAY as bizdate, and the
 * bills are built to agree with those values. links counts botp_billtracker rows between two
 * entity names, and reload reads an object back by its pk and its own entity name.
 */
package kd.tmc.bei.opplugin.detail;

import static kd.tmc.bei.opplugin.detail.ImportFixture.ids;
import static kd.tmc.bei.opplugin.detail.ImportFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

class TransDetailMatchBillOpTest {
    /**
     * A fixed instant, so the bizdate copied onto a matched pay bill can be compared exactly.
     */
    private static final Date DAY = new Date(1700000000000L);

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject detail(String billno, String side, String amount, String flag) {
        return save("bei_transdetail", "billno", billno, "detailid", "X" + billno, side, new BigDecimal(amount),
                "bankcheckflag", flag, "receredtype", "0", "accountbank", 11L, "currency", 1L, "bizdate", DAY);
    }

    private static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    private static void matchBill(OperateOption option, DynamicObject... details) {
        // Every call asserts that the operation succeeded, so a detail left unmatched must still
        // give a successful result.
        assertTrue(OperationServiceHelper.executeOperate("matchbill", "bei_transdetail", ids(details), option).isSuccess());
    }

    private static long links(String source, String target) {
        return QueryServiceHelper.query("botp_billtracker", "id", new QFilter[]{new QFilter("sbillentity", "=", source),
                new QFilter("tbillentity", "=", target)}).size();
    }

    @Test
    void matchesAPayDetailToItsPayBillAndAReceiptDetailToATransferUpEntry() {
        DynamicObject pay = detail("D1", "debitamount", "100", "F1");
        DynamicObject rec = detail("D2", "creditamount", "50", "F2");
        // acttradedate starts null so the test can see it filled from the detail's bizdate.
        DynamicObject payBill = save("cas_paybill", "billno", "P1", "billstatus", "C", "bankcheckflag", "F1",
                "actpayamt", new BigDecimal("100"), "dpcurrency", 1L, "payeracctbank", 11L, "acttradedate", null);
        // The receipt side matches a fca_transupbill entry rather than a whole bill, so flag F2
        // and transamt 50 sit on the entry.
        DynamicObject upBill = BusinessDataServiceHelper.newDynamicObject("fca_transupbill");
        DynamicObject entry = upBill.getDynamicObjectCollection("entrys").addNew();
        entry.set("bankcheckflag", "F2");
        entry.set("transamt", new BigDecimal("50"));
        save(upBill, "billno", "U1", "billstatus", "C", "accountbank", 11L, "currency", 1L);
        matchBill(OperateOption.create(), pay, rec);

        DynamicObject d1 = reload(pay);
        assertEquals("P1", d1.getString("recedbillnumber"));
        assertEquals("beipay", d1.getString("receredway"));
        // A pay detail matched to cas_paybill gets receredway "beipay", the bill number and the
        // ACCOUNTED state, and its recedbillentry points at the bill pk.
        assertEquals(ReceredtypeEnum.ACCOUNTED.getValue(), d1.getString("receredtype"));
        assertEquals(payBill.getPkValue(), d1.getDynamicObjectCollection("recedbillentry").get(0).get("e_recedbillid"));
        DynamicObject p = reload(payBill);
        assertEquals(DAY, p.getDate("acttradedate"));
        // The pay bill takes DAY as acttradedate and matchflag "1", and one link from bei_intelpay
        // to cas_paybill is recorded.
        assertEquals("1", p.getString("matchflag"));
        assertEquals(1, links("bei_intelpay", "cas_paybill"));
        DynamicObject d2 = reload(rec);
        assertEquals("fca_transupbill", d2.getString("recedbilltype"));
        DynamicObject upEntry = reload(upBill).getDynamicObjectCollection("entrys").get(0);
        // For the transfer-up bill, the detail's entry stores the entry pk, the entry's matched
        // amount rises to 50, and the link runs from bei_intelrec.
        assertEquals(upEntry.getPkValue(), d2.getDynamicObjectCollection("recedbillentry").get(0).get("e_recedbillentryid"));
        assertEquals(0, new BigDecimal("50").compareTo(upEntry.getBigDecimal("entrymatchamount")));
        assertEquals(1, links("bei_intelrec", "fca_transupbill"));
    }

    @Test
    void downloadModeUsesTheDownloadedFlagAndGivesAFlaglessDetailANewOne() {
        DynamicObject flagless = detail("D4", "debitamount", "70", null);
        DynamicObject downloaded = detail("D5", "creditamount", "60", null);
        DynamicObject recBill = save("cas_recbill", "billno", "R5", "billstatus", "C", "bankcheckflag", "F5",
                "actrecamt", new BigDecimal("60"), "currency", 1L, "accountbank", 11L);
        OperateOption option = OperateOption.create();
        // In download mode the flag to match on comes from detailBankCheckFlagMap, a JSON map
        // keyed by detail id; D5's detail id is XD5, which maps to F5.
        option.setVariableValue("fromDownload", "true");
        option.setVariableValue("operationType", "insert");
        option.setVariableValue("detailBankCheckFlagMap", "{\"XD5\":\"F5\"}");
        matchBill(option, flagless, downloaded);

        DynamicObject d5 = reload(downloaded);
        assertEquals("F5", d5.getString("bankcheckflag"));
        assertEquals("1", d5.getString("iskdretflag"));
        assertEquals("R5", d5.getString("recedbillnumber"));
        assertEquals(0, new BigDecimal("60").compareTo(reload(recBill).getBigDecimal("matchamountrec")));
        // D4 has no map entry and a null flag, so it is given a non-empty generated flag but
        // matches nothing.
        assertTrue(reload(flagless).getString("bankcheckflag").length() > 0);
        assertNull(reload(flagless).getString("recedbillnumber"));
    }

    @Test
    void aDetailWhoseAmountMatchesNoBillIsSavedUnmatched() {
        // Amount 99 against a bill of 100 with the same flag: the amounts must agree, so nothing
        // is linked and receredtype stays "0".
        DynamicObject pay = detail("D1", "debitamount", "99", "F1");
        save("cas_paybill", "billno", "P1", "billstatus", "C", "bankcheckflag", "F1", "actpayamt", new BigDecimal("100"),
                "dpcurrency", 1L, "payeracctbank", 11L);
        matchBill(OperateOption.create(), pay);
        DynamicObject d = reload(pay);
        assertNull(d.getString("recedbillnumber"));
        assertEquals("0", d.getString("receredtype"));
        assertEquals(0, links("bei_intelpay", "cas_paybill"));
    }
}
