package kd.tmc.bei.opplugin.crosstrantype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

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

class CrossTranTypeEnableOpTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject tranType(String enable) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bei_crosstrantype");
        type.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[]{type});
        return type;
    }

    @Test
    void enableRefusesOnlyTheTypeAlreadyEnabled() {
        DynamicObject disabled = tranType("0");
        DynamicObject enabled = tranType("1");
        OperationResult result = OperationServiceHelper.executeOperate("enable", "bei_crosstrantype",
                new Object[]{disabled.getPkValue(), enabled.getPkValue()}, OperateOption.create());
        assertFalse(result.isSuccess());
        List<OperateErrorInfo> errors = result.getValidateResult().getAllErrorInfo();
        assertEquals(1, errors.size());
        assertEquals(enabled.getPkValue(), errors.get(0).getPkValue());
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(disabled.getPkValue(), result.getSuccessPkIds().get(0));
    }
}
