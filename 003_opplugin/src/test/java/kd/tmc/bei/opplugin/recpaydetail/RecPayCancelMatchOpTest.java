/*
 * Checks cancelmatch on the received and paid detail entities, bei_intelrec and bei_intelpay. The
 * first test matches a detail to a receipt bill through AutoMatchServiceHelper.excute and expects
 * cancelmatch to undo both sides. The second expects an empty selection to throw before any row is
 * checked. It then expects each remaining row to be judged on its own, with messages in selection
 * order.
 */
package kd.tmc.bei.opplugin.recpaydetail;

import static kd.tmc.bei.opplugin.detail.ImportFixture.ids;
import static kd.tmc.bei.opplugin.detail.ImportFixture.messages;
import static kd.tmc.bei.opplugin.detail.ImportFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

class RecPayCancelMatchOpTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @Test
    void cancelsAnAutoMatchOfAReceivedDetail() throws Exception {
        DynamicObject detail = save("bei_intelrec", "billno", "D1", "receredtype", "0", "creditamount", new BigDecimal("80"));
        DynamicObject bill = save("cas_recbill", "billno", "R1", "billstatus", "A", "actrecamt", new BigDecimal("80"));
        // The matched amount of 80 equals the bill's actrecamt of 80. The next assertion expects
        // matchflag 1 for this full match, and the cancel must bring it back to 0.
        AutoMatchServiceHelper.excute(Collections.singletonList(new AutoMatchInfoParam("bei_intelrec", "D1",
                (Long) detail.getPkValue(), "cas_recbill", "R1", (Long) bill.getPkValue(), 0L, 1L, null,
                new BigDecimal("80"), "F1", null)), "automatch", null, true, null);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill").getString("matchflag"));

        assertTrue(OperationServiceHelper.executeOperate("cancelmatch", "bei_intelrec", new Object[]{detail.getPkValue()},
                OperateOption.create()).isSuccess());
        // The detail is expected to return to receredtype 0 with no recedbillentry rows. The
        // bill's matchamountrec is expected to drop from 80 to zero.
        DynamicObject d = BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "bei_intelrec");
        assertEquals("0", d.getString("receredtype"));
        assertTrue(d.getDynamicObjectCollection("recedbillentry").isEmpty());
        DynamicObject b = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill");
        assertEquals("0", b.getString("matchflag"));
        assertEquals(0, BigDecimal.ZERO.compareTo(b.getBigDecimal("matchamountrec")));
    }

    @Test
    void rejectsAnEmptySelectionAndRowsNotAccountedOrNotAutoMatched() {
        // An empty id array is refused by throwing KDBizException, not by a message in the result.
        KDBizException e = assertThrows(KDBizException.class, () -> OperationServiceHelper.executeOperate("cancelmatch",
                "bei_intelpay", new DynamicObject[0], OperateOption.create()));
        assertEquals("请选择数据行", e.getMessage());
        // Despite smartmatch 1, this row is expected to get the status message, because
        // receredtype 0 is not the accounted value.
        DynamicObject pending = save("bei_intelpay", "billno", "D0", "receredtype", "0", "smartmatch", "1");
        DynamicObject manual = save("bei_intelpay", "billno", "D2", "receredtype", ReceredtypeEnum.ACCOUNTED.getValue(),
                "receredway", "handmatch");
        // A row with receredway BEIPAY passes validation. So only two messages come back: one for
        // D0 and one for the handmatch row D2.
        DynamicObject beipay = save("bei_intelpay", "billno", "D3", "receredtype", ReceredtypeEnum.ACCOUNTED.getValue(),
                "receredway", "BEIPAY");
        List<String> msgs = messages(OperationServiceHelper.executeOperate("cancelmatch", "bei_intelpay",
                ids(pending, manual, beipay), OperateOption.create()));
        assertEquals(2, msgs.size());
        assertEquals("交易明细（编号：D0）不是已入账状态,不能取消匹配。", msgs.get(0));
        assertEquals("交易明细（编号：D2）不是已自动匹配记录。只有自动匹配的记录，才能取消匹配。", msgs.get(1));
    }
}
