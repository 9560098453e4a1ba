/*
 * Checks the cancelmatch operation on bei_elecreceipt for receipts that must not be unmatched.
 * Each receipt is saved with ismatch true and one matchdetailentry row per detail id, and both
 * receipts are cancelled in one call. The test expects one validation error per receipt, in
 * selection order, and expects the refused receipt to stay unchanged.
 */
package kd.tmc.bei.opplugin.elec;

import static kd.tmc.bei.opplugin.detail.ImportFixture.ids;
import static kd.tmc.bei.opplugin.detail.ImportFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ElectReceiptCancelMatchOpTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * Builds a receipt already flagged as matched. With no ids given, the match entry stays empty
     * because the loop never runs.
     */
    private static DynamicObject matchedReceipt(Object... detailIds) {
        DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");
        for (Object id : detailIds) {
            receipt.getDynamicObjectCollection("matchdetailentry").addNew().set("e_transdetailid", id);
        }
        return save(receipt, "ismatch", true);
    }

    @Test
    void generatedOrVanishedDetailsRefuseTheCancel() {
        DynamicObject generated = save("bei_transdetail", "datasource", "receiptgen");
        DynamicObject other = save("bei_transdetail", "datasource", "bei");
        // The test expects a single receiptgen detail to be enough to refuse the receipt, even
        // though its other matched detail came from bei.
        DynamicObject genReceipt = matchedReceipt(generated.getPkValue(), other.getPkValue());
        // The id is arbitrary, and the test relies on no detail having it. This receipt therefore
        // points at a vanished detail and is expected to get the "not yet matched" message despite
        // ismatch being true.
        DynamicObject goneReceipt = matchedReceipt(12345678901L);
        OperationResult result = OperationServiceHelper.executeOperate("cancelmatch", "bei_elecreceipt",
                ids(genReceipt, goneReceipt), OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals(2, result.getValidateResult().getAllErrorInfo().size());
        assertEquals("操作失败，该电子回单所匹配的交易明细存在按照回单数据生成的，无法取消匹配", result.getValidateResult().getAllErrorInfo().get(0).getMessage());
        assertEquals("操作失败，电子回单尚未匹配交易明细，无法取消匹配", result.getValidateResult().getAllErrorInfo().get(1).getMessage());
        // A refused receipt must keep its match flag.
        assertTrue(BusinessDataServiceHelper.loadSingle(genReceipt.getPkValue(), "bei_elecreceipt").getBoolean("ismatch"));
    }
}
