/*
 * Tests the validator of the "delete" operation on bei_transdetail. A detail is deleted only when
 * every rule passes, and each broken rule produces one error tied to the row's pk. The detail
 * helper saves a row with the four fields the rules look at and fixes isdowntobankstate to false,
 * so each test varies only those fields.
 */
package kd.tmc.bei.opplugin.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class TransDetailErrorDeleteOpTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject detail(String receredtype, String errortype, String claimNotice, boolean isreced) {
        return ImportFixture.save("bei_transdetail", "receredtype", receredtype, "errortype", errortype,
                "claimnoticebillno", claimNotice, "isreced", isreced, "isdowntobankstate", false);
    }

    @Test
    void deletesOnlyTheRowThatPassesEveryRule() {
        // The claim notice here is a single space and the row is still deleted, so a blank claim
        // notice counts as empty.
        DynamicObject ok = detail("0", "D", " ", false);
        DynamicObject kept = detail("0", "D", "CN-1", false);
        OperationResult result = OperationServiceHelper.executeOperate("delete", "bei_transdetail",
                new Object[]{ok.getPkValue(), kept.getPkValue()}, OperateOption.create());
        assertNull(BusinessDataServiceHelper.loadSingle(ok.getPkValue(), "bei_transdetail"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(kept.getPkValue(), "bei_transdetail"));
        // One row was deleted, yet the result as a whole is not a success because the other row
        // failed validation.
        assertFalse(result.isSuccess());
        List<OperateErrorInfo> errors = result.getValidateResult().getAllErrorInfo();
        assertEquals(1, errors.size());
        assertEquals("收款认领通知不为空", errors.get(0).getMessage());
        assertEquals(kept.getPkValue(), errors.get(0).getPkValue());
    }

    @Test
    void aRowBreakingSeveralRulesGetsEachRulesMessage() {
        // receredtype "3", isreced true and errortype "A" each break a rule, giving three
        // messages; the null claim notice adds none.
        DynamicObject bad = detail("3", "A", null, true);
        OperationResult result = OperationServiceHelper.executeOperate("delete", "bei_transdetail",
                new Object[]{bad.getPkValue()}, OperateOption.create());
        List<String> messages = ImportFixture.messages(result);
        assertEquals(3, messages.size());
        assertTrue(messages.contains("入账状态不为待入账"));
        assertTrue(messages.contains("是否接收不为否"));
        assertTrue(messages.contains("异常标识不为删除异常"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(bad.getPkValue(), "bei_transdetail"));
    }
}
