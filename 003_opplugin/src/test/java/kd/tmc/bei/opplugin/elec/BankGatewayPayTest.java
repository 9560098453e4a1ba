/*
 * Tests the bank-facing services that talk to the BankGateway host: the electronic balance
 * statement query and match, agent pay submission through BankAgentPayService, and transfer-up
 * status through BankTransUpQueryService. BankGateway holds what the bank returns (statements,
 * known accounts, pay statuses and received payments) and can be switched offline. setUp clears it
 * and the Store, then seeds one organisation, one bank type, account A1, enabled protocol P1 and a
 * code rule for statement numbers. The services run through EBServiceExecutor, and each test reads
 * the stored bills back to see what they wrote. Gateway state set in a test, such as going
 * offline, lasts until the next setUp.
 */
package kd.tmc.bei.opplugin.elec;

import static kd.tmc.bei.opplugin.detail.ImportFixture.json;
import static kd.tmc.bei.opplugin.detail.ImportFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.BankGateway;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.ebservice.service.pay.BankAgentPayService;
import kd.tmc.bei.business.ebservice.service.query.BankTransUpQueryService;
import kd.tmc.bei.business.opservice.detail.QueryElecBalanceTask;
import kd.tmc.bei.business.opservice.param.ElecBalanceQueryParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.service.EBServiceExecutor;

/** Issue 8: balance statements, agent pay and transfer-up status through the bank gateway stand-in. */
class BankGatewayPayTest {
    /**
     * Shared records built by setUp; acct is account A1, which the gateway must know for payments
     * to go through.
     */
    DynamicObject org;
    DynamicObject bankType;
    DynamicObject acct;

    @BeforeEach
    void setUp() {
        Store.clear();
        BankGateway.clear();
        org = save("bos_org", "number", "O1");
        bankType = save("bd_bankcgsetting", "number", "B01");
        acct = save("bd_accountbanks", "bankaccountnumber", "A1", "company", org);
        // Protocol P1 ties the bank type to the organisation for the statement query.
        save("bei_orgprotocol", "number", "P1", "enable", "1", "banktype", bankType, "org", org, "accountorg", org);
        // serial 0 makes the first statement number EBS000001.
        save("bos_coderule", "bizobject", "bei_elecbalancestate", "enable", true, "prefix", "EBS", "serial", 0);
    }

    static DynamicObject[] all(String entity) {
        return BusinessDataServiceHelper.load(entity, "id", null);
    }

    /**
     * Runs the "query" operation on a bei_queryelecbalance dialog for the seeded bank type and
     * organisation over March 2026.
     */
    OperationResult queryStatements() {
        DynamicObject dialog = BusinessDataServiceHelper.newDynamicObject("bei_queryelecbalance");
        dialog.set("banktype", bankType);
        dialog.set("org", org);
        dialog.set("begindate", DateUtils.stringToDate("2026-03-01", "yyyy-MM-dd"));
        dialog.set("enddate", DateUtils.stringToDate("2026-03-31", "yyyy-MM-dd"));
        return OperationServiceHelper.executeOperate("query", "bei_queryelecbalance", new DynamicObject[]{dialog}, OperateOption.create());
    }

    @Test
    void statementQueryStoresNewStatementsUpdatesKnownOnesAndReportsFailure() {
        BankGateway.addBalanceStatement(json("reconciliationProtocolNo", "P1", "reconciliationNo", "S1", "reconciliationYearMonth", "202603", "filePath", "f/s1.pdf", "uploadFileName", "u1"));
        // S2 names protocol P2, which is not stored, so only S1 becomes a bei_elecbalancestate
        // row; the count of 1 after the second query depends on this.
        BankGateway.addBalanceStatement(json("reconciliationProtocolNo", "P2", "reconciliationNo", "S2", "reconciliationYearMonth", "202603", "filePath", "f/s2.pdf"));
        assertTrue(queryStatements().isSuccess());
        DynamicObject state = all("bei_elecbalancestate")[0];
        // The billno EBS000001 comes from the code rule, and the ".pdf" suffix is taken from
        // filePath.
        assertEquals("EBS000001.pdf", state.getString("billno") + state.getString("filesuffix"));
        assertEquals(bankType.getLong("id"), state.getLong("banktype"));
        BankGateway.clear();
        // Same protocol and statement number as before, so the query updates the existing row
        // instead of adding one, and fileservicepath takes the new uploadFileName u2.
        BankGateway.addBalanceStatement(json("reconciliationProtocolNo", "P1", "reconciliationNo", "S1", "reconciliationYearMonth", "202603", "filePath", "f/s1.ofd", "uploadFileName", "u2"));
        assertTrue(queryStatements().isSuccess());
        assertEquals(1, all("bei_elecbalancestate").length);
        assertEquals("u2", all("bei_elecbalancestate")[0].getString("fileservicepath"));
        BankGateway.setOnline(false);
        // Offline, the operation reports the gateway failure in its message rather than throwing.
        assertTrue(queryStatements().getMessage().contains("cannot be reached"));
        OperationResult taskResult = new OperationResult();
        // Running QueryElecBalanceTask directly with null dates records the failure on the result
        // passed in.
        new QueryElecBalanceTask(taskResult, new ElecBalanceQueryParam(bankType, org, null, null)).run();
        assertFalse(taskResult.isSuccess());
    }

    @Test
    void statementMatchRefusesAStatementWithoutNumber() {
        // A statement saved without billno, which balancematch validation refuses before any
        // matching.
        DynamicObject state = save("bei_elecbalancestate", "banktype", bankType, "period", DateUtils.stringToDate("202603", "yyyyMM"));
        OperationResult result = OperationServiceHelper.executeOperate("balancematch", "bei_elecbalancestate", new Object[]{state.getPkValue()}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals("对账单号为空。", result.getValidateResult().getAllErrorInfo().get(0).getMessage());
    }

    /**
     * Saves an agent pay bill with one payee entry on account R1 and reloads it, so the returned
     * object carries the stored pks of the bill and its entry, which the gateway keys payments by.
     */
    DynamicObject agentBill(String payState, long sourceId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bei_bankagentpay");
        bill.getDynamicObjectCollection("entrys").addNew().set("e_payeeaccbanknum", "R1");
        save(bill, "accountbank", acct, "company", org, "paystate", payState, "billstatus", "C", "LASTSOURCEBILLID", sourceId);
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bei_bankagentpay");
    }

    @Test
    void agentPaySubmitsTheBatchAndTurnsTheBanksAnswersIntoSyncInfos() {
        BankGateway.addAccount("A1");
        List<DynamicObject> bills = Arrays.asList(agentBill("OP", 0), agentBill("OP", 0));
        String entryId = bills.get(1).getDynamicObjectCollection("entrys").get(0).getPkValue().toString();
        // The flag true submits the batch, and two bills yield two sync infos. The second info's
        // batch sequence id is the first bill's pk, and the second stored bill's serialnumber
        // holds the same value.
        List<SyncStatusInfo> infos = EBServiceExecutor.execute(new BankAgentPayService(bills, true));
        assertEquals(2, infos.size());
        assertEquals(bills.get(0).getPkValue().toString(), infos.get(1).getBatchSeqId());
        // The gateway records each payment by entry pk; the second bill's entry arrived with payee
        // account R1.
        assertEquals("R1", BankGateway.getReceivedPayment(entryId).getString("recAccNo"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bills.get(1).getPkValue(), "bei_bankagentpay");
        assertEquals("OS", stored.getString("paystate"));
        assertEquals(bills.get(0).getPkValue().toString(), stored.getString("serialnumber"));
    }

    @Test
    void theGuardedUpdateRefusesABatchWithABillChangedMeanwhile() {
        BankGateway.addAccount("A1");
        DynamicObject ok = agentBill("OP", 0);
        DynamicObject changed = agentBill("OP", 0);
        // The stored copy of changed now reads OS while the list given to the service still holds
        // OP. The guarded update sees the mismatch and throws KDBizException with nothing sent, so
        // even ok's payment never reaches the gateway.
        save(BusinessDataServiceHelper.loadSingle(changed.getPkValue(), "bei_bankagentpay"), "paystate", "OS");
        assertThrows(KDBizException.class, () -> EBServiceExecutor.execute(new BankAgentPayService(Arrays.asList(ok, changed), true)));
        assertNull(BankGateway.getReceivedPayment(ok.getDynamicObjectCollection("entrys").get(0).getPkValue().toString()));
    }

    @Test
    void gatewayErrorsKeepBillsSubmittedAndRollbacksRestoreThem() {
        // This test never calls addAccount, so the gateway does not know A1; the bill still moves
        // to OS and its entry's bankreturnmsg names A1.
        DynamicObject bill = agentBill("OP", 0);
        EBServiceExecutor.execute(new BankAgentPayService(Arrays.asList(bill), true));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bei_bankagentpay");
        assertEquals("OS", stored.getString("paystate"));
        assertTrue(stored.getDynamicObjectCollection("entrys").get(0).getString("bankreturnmsg").contains("A1"));
        // Offline, a new bill stays OP, and the gateway stays offline for the rest of the test.
        BankGateway.setOnline(false);
        DynamicObject again = agentBill("OP", 0);
        EBServiceExecutor.execute(new BankAgentPayService(Arrays.asList(again), true));
        assertEquals("OP", BusinessDataServiceHelper.loadSingle(again.getPkValue(), "bei_bankagentpay").getString("paystate"));
        // repaid is a failed bill (TF, billstatus F), and generated is the bill made from it
        // through LASTSOURCEBILLID.
        DynamicObject repaid = save(agentBill("TF", 0), "billstatus", "F");
        DynamicObject generated = agentBill("OP", (Long) repaid.getPkValue());
        // Passing false rolls back: the generated bill is deleted, and its source returns to
        // billstatus C with payunique -1.
        EBServiceExecutor.execute(new BankAgentPayService(Arrays.asList(generated), false));
        assertNull(BusinessDataServiceHelper.loadSingle(generated.getPkValue(), "bei_bankagentpay"));
        DynamicObject restored = BusinessDataServiceHelper.loadSingle(repaid.getPkValue(), "bei_bankagentpay");
        assertEquals("C", restored.getString("billstatus"));
        assertEquals(-1L, restored.getLong("payunique"));
    }

    @Test
    void transUpStatusQueryTakesTheBanksAnswerAndSyncsTheFundBill() {
        DynamicObject fundBill = BusinessDataServiceHelper.newDynamicObject("fca_transupbill");
        // The fund bill entry is what the status query syncs back. Its pk goes into sourceentryid
        // and the fund bill's pk into sourcebillid.
        fundBill.getDynamicObjectCollection("entrys").addNew().set("transamt", 10);
        save(fundBill);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bei_banktransupbill");
        DynamicObject entry = bill.getDynamicObjectCollection("entrys").addNew();
        entry.set("status", "OS");
        entry.set("subacct", acct);
        entry.set("sourceentryid", fundBill.getDynamicObjectCollection("entrys").get(0).getPkValue());
        save(bill, "sourcebillid", fundBill.getPkValue(), "company", org);
        // Status is looked up by bill pk and entry pk, so both must be stored pks.
        BankGateway.setPayStatus(bill.getPkValue().toString(), entry.getPkValue().toString(),
                json("ebStatus", "success", "bankMsg", "ok", "ebStatusMsg", "done", "kdFlagID", "K1"));
        EBServiceExecutor.execute(new BankTransUpQueryService(bill, entry, false));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bei_banktransupbill");
        DynamicObject storedEntry = stored.getDynamicObjectCollection("entrys").get(0);
        assertEquals("TS", stored.getString("paystate"));
        assertEquals("K1", storedEntry.getString("bankcheckflag"));
        // bankreturnmsg joins bankMsg and ebStatusMsg with ";" after a fixed prefix, so "ok" and
        // "done" give "...ok;done".
        assertEquals("银行返回信息：ok;done", storedEntry.getString("bankreturnmsg"));
        DynamicObject fund = BusinessDataServiceHelper.loadSingle(fundBill.getPkValue(), "fca_transupbill");
        // A success status sets the bill to TS, stores kdFlagID K1 as the entry's bankcheckflag
        // and copies TS to the fund bill entry's bankpaystatus.
        assertEquals("TS", fund.getDynamicObjectCollection("entrys").get(0).getString("bankpaystatus"));
        BankGateway.clear();
        // With no status left on the gateway and the flag true, the entry status becomes NC and a
        // return message is still written.
        EBServiceExecutor.execute(new BankTransUpQueryService(stored, storedEntry, true));
        stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bei_banktransupbill");
        assertEquals("NC", stored.getDynamicObjectCollection("entrys").get(0).getString("status"));
        assertNotNull(stored.getDynamicObjectCollection("entrys").get(0).getString("bankreturnmsg"));
    }
}
