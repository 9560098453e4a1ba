package kd.tmc.bei.opplugin.elec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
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

    private static DynamicObject detail(String datasource) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bei_transdetail");
        d.set("datasource", datasource);
        d.set("ismatchereceipt", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }

    private static DynamicObject receipt(Object... detailIds) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");
        r.set("billno", "R-" + detailIds.length);
        r.set("ismatch", detailIds.length > 0);
        for (Object id : detailIds) {
            r.getDynamicObjectCollection("matchdetailentry").addNew().set("e_transdetailid", id);
        }
        SaveServiceHelper.save(new DynamicObject[]{r});
        return r;
    }

    private static OperationResult cancel(DynamicObject... receipts) {
        Object[] ids = java.util.Arrays.stream(receipts).map(DynamicObject::getPkValue).toArray();
        return OperationServiceHelper.executeOperate("cancelmatch", "bei_elecreceipt", ids, OperateOption.create());
    }

    @Test
    void unmatchedGoneOrGeneratedDetailsRefuseTheCancel() {
        DynamicObject generated = detail("receiptgen");
        DynamicObject other = detail("frombank");
        DynamicObject genReceipt = receipt(generated.getPkValue(), other.getPkValue());
        DynamicObject goneReceipt = receipt(12345678901L);
        OperationResult result = cancel(genReceipt, goneReceipt);
        assertFalse(result.isSuccess());
        List<String> messages = result.getValidateResult().getAllErrorInfo().stream()
                .map(OperateErrorInfo::getMessage).collect(Collectors.toList());
        assertEquals(2, messages.size());
        assertTrue(messages.contains("操作失败，该电子回单所匹配的交易明细存在按照回单数据生成的，无法取消匹配"));
        assertTrue(messages.contains("操作失败，电子回单尚未匹配交易明细，无法取消匹配"));
        assertTrue(BusinessDataServiceHelper.loadSingle(genReceipt.getPkValue(), "bei_elecreceipt").getBoolean("ismatch"));
        assertTrue(BusinessDataServiceHelper.loadSingle(other.getPkValue(), "bei_transdetail").getBoolean("ismatchereceipt"));
    }
}
