/*
 * Tests for the repay sign executor on bank pay bills. bankBill saves a bill with status C and the
 * given bankpaystate and reloads it. Runs go through SignExecutorRunner, and cloneOf finds the
 * bill made from a source by its lastsourcebillid. RecordingOp appends operateKey:id to the static
 * OPS list inside the operation transaction, which shows which clones were committed. clear resets
 * both the store and OPS before each test.
 */
package kd.tmc.bei.formplugin.sign;

import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.sign.SignExecutorRunner;

class RepaySignExecutorTest {
    private static final String ENTITY = "bei_bankpaybill";
    /**
     * Static so that the plug-in instance built by the operation framework can write to it. It
     * must be cleared before each test.
     */
    static final List<String> OPS = new ArrayList<>();

    /** Records the bank bill's commit to the bank ("op:id"), whose plug-in this project does not hold. */
    public static class RecordingOp extends AbstractOperationServicePlugIn {
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            for (DynamicObject bill : e.getDataEntities()) {
                OPS.add(getOperateKey() + ":" + bill.getPkValue());
            }
        }
    }

    @BeforeEach
    void clear() {
        Store.clear();
        OPS.clear();
    }

    private static DynamicObject bankBill(String payState) {
        DynamicObject bill = save(ENTITY, "billstatus", "C", "bankpaystate", payState, "srcbilltype", "cas_paybill");
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), ENTITY);
    }

    private static DynamicObject cloneOf(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id", new QFilter[]{new QFilter("lastsourcebillid", "=", bill.getPkValue())});
    }

    @Test
    void failedBillsAreRepaidSignedAndFlaggedOnesCommittedToTheBank() {
        DynamicObject failed = bankBill("TF");
        DynamicObject partly = bankBill("PS");
        // Only failed's id is passed in the id list. partly is repaid but not listed.
        SignExecutorRunner.run(new RepaySignExecutor(Arrays.asList(failed, partly), ENTITY,
                Collections.singletonList(failed.getPkValue()), true));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(failed.getPkValue(), ENTITY);
        // The source moves to status F, with payunique set to its own id. Both clones start at C.
        // The failed clone's payunique is -1, and only that clone is committed, through commitbe.
        assertEquals("F", stored.getString("billstatus"));
        assertEquals(failed.getPkValue(), stored.get("payunique"));
        DynamicObject failedClone = cloneOf(failed);
        DynamicObject partlyClone = cloneOf(partly);
        assertEquals("C", failedClone.getString("billstatus"));
        assertEquals("C", partlyClone.getString("billstatus"));
        assertEquals(-1L, failedClone.getLong("payunique"));
        assertEquals(Collections.singletonList("commitbe:" + failedClone.getPkValue()), OPS);
    }

    @Test
    void aBillChangedSinceItWasLoadedFailsTheWholeBatch() {
        DynamicObject failed = bankBill("TF");
        DynamicObject paidMeanwhile = bankBill("TF");
        // A separately loaded copy is saved with TS, so the instance handed to the executor no
        // longer matches the store.
        save(BusinessDataServiceHelper.loadSingle(paidMeanwhile.getPkValue(), ENTITY), "bankpaystate", "TS");

        KDBizException e = assertThrows(KDBizException.class, () -> SignExecutorRunner.run(new RepaySignExecutor(
                Arrays.asList(failed, paidMeanwhile), ENTITY, Collections.emptyList(), false)));
        // The whole batch is refused. failed keeps status C, no clone is added to the two bills,
        // and nothing is committed.
        assertTrue(e.getMessage().startsWith("单据状态已更新"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(failed.getPkValue(), ENTITY).getString("billstatus"));
        assertEquals(2, BusinessDataServiceHelper.load(ENTITY, "id", null).length);
        assertTrue(OPS.isEmpty());
    }

    @Test
    void aBillAlreadyRepaidIsRefused() {
        DynamicObject failed = bankBill("TF");
        // With an empty id list and false, the clone is left at status B.
        SignExecutorRunner.run(new RepaySignExecutor(Collections.singletonList(failed), ENTITY, Collections.emptyList(), false));
        assertEquals("B", cloneOf(failed).getString("billstatus"));

        // Running again on the reloaded, already repaid source is refused. The store still holds
        // only the source and its one clone.
        DynamicObject again = BusinessDataServiceHelper.loadSingle(failed.getPkValue(), ENTITY);
        KDBizException e = assertThrows(KDBizException.class, () -> SignExecutorRunner.run(new RepaySignExecutor(
                Collections.singletonList(again), ENTITY, Collections.emptyList(), false)));
        assertEquals("已有失败重付单据, 不允许再次失败重付", e.getMessage());
        assertEquals(2, BusinessDataServiceHelper.load(ENTITY, "id", null).length);
    }
}
