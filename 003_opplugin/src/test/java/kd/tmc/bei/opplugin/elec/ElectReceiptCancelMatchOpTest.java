package kd.tmc.bei.opplugin.elec;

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
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ElectReceiptCancelMatchOpTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject save(String entity, String field, Object value, Object... detailIds) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(field, value);
        for (Object id : detailIds) {
            obj.getDynamicObjectCollection("matchdetailentry").addNew().set("e_transdetailid", id);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void generatedOrVanishedDetailsRefuseTheCancel() {
        DynamicObject generated = save("bei_transdetail", "datasource", "receiptgen");
        DynamicObject other = save("bei_transdetail", "datasource", "bei");
        DynamicObject genReceipt = save("bei_elecreceipt", "ismatch", true, generated.getPkValue(), other.getPkValue());
        DynamicObject goneReceipt = save("bei_elecreceipt", "ismatch", true, 12345678901L);
        OperationResult result = OperationServiceHelper.executeOperate("cancelmatch", "bei_elecreceipt",
                new Object[]{genReceipt.getPkValue(), goneReceipt.getPkValue()}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals(2, result.getValidateResult().getAllErrorInfo().size());
        assertEquals("操作失败，该电子回单所匹配的交易明细存在按照回单数据生成的，无法取消匹配", result.getValidateResult().getAllErrorInfo().get(0).getMessage());
        assertEquals("操作失败，电子回单尚未匹配交易明细，无法取消匹配", result.getValidateResult().getAllErrorInfo().get(1).getMessage());
        assertTrue(BusinessDataServiceHelper.loadSingle(genReceipt.getPkValue(), "bei_elecreceipt").getBoolean("ismatch"));
    }
}
