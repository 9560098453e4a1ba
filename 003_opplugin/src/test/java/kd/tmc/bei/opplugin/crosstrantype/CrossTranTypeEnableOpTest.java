/*
 * Checks that enabling a batch of cross transaction types reports a validation error only for the
 * type that is already enabled while the other two are still enabled, so one bad row does not stop
 * the rest of the batch.
 */
package kd.tmc.bei.opplugin.crosstrantype;

import static kd.tmc.bei.opplugin.detail.ImportFixture.ids;
import static kd.tmc.bei.opplugin.detail.ImportFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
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

class CrossTranTypeEnableOpTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @Test
    void enableStoresTheTypesEnabledAndRefusesOnlyTheOneAlreadyEnabled() {
        DynamicObject disabled = save("bei_crosstrantype", "enable", "0");
        DynamicObject other = save("bei_crosstrantype", "enable", "0");
        // enable is stored as the string "0" or "1" here, and read back below with getBoolean.
        DynamicObject enabled = save("bei_crosstrantype", "enable", "1");
        OperationResult result = OperationServiceHelper.executeOperate("enable", "bei_crosstrantype",
                ids(disabled, other, enabled), OperateOption.create());
        // isSuccess is false as soon as any row fails validation, even though two rows went
        // through.
        assertFalse(result.isSuccess());
        List<OperateErrorInfo> errors = result.getValidateResult().getAllErrorInfo();
        assertEquals(1, errors.size());
        assertEquals(enabled.getPkValue(), errors.get(0).getPkValue());
        // The success ids come back in the order the ids were passed in.
        assertEquals(Arrays.asList(disabled.getPkValue(), other.getPkValue()), result.getSuccessPkIds());
        for (DynamicObject type : new DynamicObject[]{disabled, other}) {
            assertTrue(BusinessDataServiceHelper.loadSingle(type.getPkValue(), "bei_crosstrantype").getBoolean("enable"));
        }
    }
}
