// Stand-in for the bank gateway server: an in-process bank that answers each request from what was put in it per account.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Accounts are bank account numbers. Dates are "yyyy-MM-dd" text, statement periods "yyyyMM".
 * An answer is {code, msg, body}; code "0" is success.
 */
public final class BankGateway {
    private static final Set<String> ACCOUNTS = new LinkedHashSet<>();
    private static final Map<String, List<JSONObject>> DETAILS = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> BALANCES = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> RECEIPTS = new LinkedHashMap<>();
    private static final List<JSONObject> STATEMENTS = new ArrayList<>();
    /** detailSeqID → the bank's current answer for that pay detail. */
    private static final Map<String, JSONObject> PAYMENTS = new LinkedHashMap<>();
    /** detailSeqID → the pay detail as the bank received it. */
    private static final Map<String, JSONObject> RECEIVED = new LinkedHashMap<>();
    /** batchSeqID → its detailSeqIDs. */
    private static final Map<String, Set<String>> BATCHES = new LinkedHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();
    private static boolean online = true;

    private BankGateway() {
    }

    public static synchronized void clear() {
        ACCOUNTS.clear();
        DETAILS.clear();
        BALANCES.clear();
        RECEIPTS.clear();
        STATEMENTS.clear();
        PAYMENTS.clear();
        RECEIVED.clear();
        BATCHES.clear();
        online = true;
    }

    public static synchronized void setOnline(boolean on) {
        online = on;
    }

    public static synchronized void addAccount(String accNo) {
        ACCOUNTS.add(accNo);
    }

    /** detailSeqId, transDate, currency, debitAmount, creditAmount, balance, oppAccName, oppAccNo, oppBankName, useCn, kdFlagID. */
    public static synchronized void addDetail(String accNo, JSONObject detail) {
        addAccount(accNo);
        DETAILS.computeIfAbsent(accNo, a -> new ArrayList<>()).add(detail);
    }

    /** date, currency, amount, validAmount. */
    public static synchronized void addBalance(String accNo, JSONObject balance) {
        addAccount(accNo);
        BALANCES.computeIfAbsent(accNo, a -> new ArrayList<>()).add(balance);
    }

    /** receiptNo, transDate, currency, debitAmount, creditAmount, detailSeqId, oppAccName, oppAccNo, oppBankName, useCn, kdFlagID. */
    public static synchronized void addReceipt(String accNo, JSONObject receipt) {
        addAccount(accNo);
        RECEIPTS.computeIfAbsent(accNo, a -> new ArrayList<>()).add(receipt);
    }

    /** reconciliationProtocolNo, reconciliationNo, reconciliationYearMonth (yyyyMM), filePath, uploadFileName. */
    public static synchronized void addBalanceStatement(JSONObject statement) {
        STATEMENTS.add(statement);
    }

    /** Sets the bank's answer for a pay detail of a batch: ebStatus (submitted/success/fail), ebStatusMsg, bankMsg, kdFlagID. */
    public static synchronized void setPayStatus(String batchSeqId, String detailSeqId, JSONObject answer) {
        BATCHES.computeIfAbsent(batchSeqId, b -> new LinkedHashSet<>()).add(detailSeqId);
        PAYMENTS.put(detailSeqId, answer);
    }

    /** The pay detail as the bank received it, or null. */
    public static synchronized JSONObject getReceivedPayment(String detailSeqId) {
        return RECEIVED.get(detailSeqId);
    }

    public static synchronized String request(String bizType, String body) {
        if (!online) {
            throw new IllegalStateException("The bank gateway cannot be reached.");
        }
        JSONObject req = JSON.parseObject(body);
        switch (bizType) {
            case "test_connect":
                return ok(new JSONObject().fluentPut("connected", true).fluentPut("accounts", ACCOUNTS.size()));
            case "query_detail":
                return ok(new JSONObject().fluentPut("accounts", perAccount(req, DETAILS, "details", "transDate")));
            case "query_balance":
                return ok(new JSONObject().fluentPut("accounts", perAccount(req, BALANCES, "balances", "date")));
            case "query_receipt":
                if (!ACCOUNTS.contains(req.getString("accNo"))) {
                    return error("ACCOUNT_NOT_OPEN", notOpen(req.getString("accNo")));
                }
                return ok(new JSONObject().fluentPut("receipts", inRange(RECEIPTS.get(req.getString("accNo")), req, "transDate")));
            case "query_elecbalance":
                return ok(statements(req));
            case "pay_for_salary":
            case "oversea_pay":
                return pay(req);
            case "query_pay":
                return queryPay(req);
            default:
                return error("UNKNOWN_BIZTYPE", "Unknown function " + bizType + ".");
        }
    }

    private static JSONArray perAccount(JSONObject req, Map<String, List<JSONObject>> data, String key, String dateField) {
        JSONArray accounts = new JSONArray();
        for (Object accNo : req.getJSONArray("accNos")) {
            JSONObject one = new JSONObject().fluentPut("accNo", accNo);
            if (ACCOUNTS.contains(accNo)) {
                one.put(key, inRange(data.get(accNo), req, dateField));
            } else {
                one.put("errMsg", notOpen(accNo));
            }
            accounts.add(one);
        }
        return accounts;
    }

    private static JSONArray inRange(List<JSONObject> rows, JSONObject req, String dateField) {
        JSONArray out = new JSONArray();
        String currency = req.getString("currency");
        for (JSONObject row : rows == null ? new ArrayList<JSONObject>() : rows) {
            String date = row.getString(dateField);
            if (date.compareTo(req.getString("beginDate")) >= 0 && date.compareTo(req.getString("endDate")) <= 0
                    && (currency == null || currency.equals(row.getString("currency")))) {
                out.add(row);
            }
        }
        return out;
    }

    private static JSONObject statements(JSONObject req) {
        JSONArray infos = new JSONArray();
        JSONArray protocols = req.getJSONArray("protocols");
        boolean files = false;
        for (JSONObject st : STATEMENTS) {
            String period = st.getString("reconciliationYearMonth");
            if (protocols.contains(st.getString("reconciliationProtocolNo"))
                    && period.compareTo(req.getString("beginPeriod")) >= 0 && period.compareTo(req.getString("endPeriod")) <= 0) {
                infos.add(st);
                files |= st.getString("filePath") != null;
            }
        }
        return new JSONObject().fluentPut("fileFlag", files).fluentPut("receiptInfos", infos);
    }

    private static String notOpen(Object accNo) {
        return "Account " + accNo + " is not opened at the bank gateway.";
    }

    private static String pay(JSONObject req) {
        String batch = req.getString("batchSeqID");
        if (!ACCOUNTS.contains(req.getString("accNo"))) {
            return error("ACCOUNT_NOT_OPEN", notOpen(req.getString("accNo")));
        }
        JSONArray details = new JSONArray();
        for (Object o : req.getJSONArray("details")) {
            JSONObject d = (JSONObject) o;
            String id = d.getString("detailSeqID");
            RECEIVED.put(id, d);
            BATCHES.computeIfAbsent(batch, b -> new LinkedHashSet<>()).add(id);
            PAYMENTS.putIfAbsent(id, new JSONObject().fluentPut("ebStatus", "submitted"));
            details.add(answer(batch, id));
        }
        return ok(new JSONObject().fluentPut("details", details));
    }

    private static String queryPay(JSONObject req) {
        String batch = req.getString("batchSeqID");
        if (!BATCHES.containsKey(batch)) {
            return error("UNKNOWN_BATCH", "The bank knows no batch " + batch + ".");
        }
        JSONArray details = new JSONArray();
        for (Object o : req.getJSONArray("details")) {
            String id = ((JSONObject) o).getString("detailSeqID");
            if (BATCHES.get(batch).contains(id)) {
                details.add(answer(batch, id));
            }
        }
        return ok(new JSONObject().fluentPut("details", details));
    }

    private static JSONObject answer(String batch, String id) {
        JSONObject a = new JSONObject(PAYMENTS.get(id));
        a.put("detailSeqID", id);
        a.put("batchSeqID", batch);
        a.putIfAbsent("ebSeqId", "EB" + SEQ.incrementAndGet());
        a.putIfAbsent("bankBatchSeqId", "BB-" + batch);
        a.putIfAbsent("bankDetailSeqId", "BD-" + id);
        PAYMENTS.put(id, a);
        return a;
    }

    private static String ok(Object body) {
        return new JSONObject().fluentPut("code", "0").fluentPut("body", body).toJSONString();
    }

    private static String error(String code, String msg) {
        return new JSONObject().fluentPut("code", code).fluentPut("msg", msg).toJSONString();
    }
}
