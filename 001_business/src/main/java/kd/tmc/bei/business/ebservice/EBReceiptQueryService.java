/*
 * Downloads electronic receipts for the single account and currency given in the param.
 * handleResultBody finds which receipt numbers are already stored for that account, builds a
 * bei_elecreceipt for each new number, and saves them in one call. Both the exception path and the
 * rollback path only record the error message on the single result. getEBResult turns that into
 * null on success, so a null from downReceipt means no error was recorded.
 */
package kd.tmc.bei.business.ebservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.request.QueryReceiptRequestBuilder;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.EBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 下载电子回单：一个账户、一个币别、一个日期区间；新回单保存为 bei_elecreceipt（已存在的回单号跳过）。
 * 成功时结果为 null，失败时结果带错误信息。
 */
public class EBReceiptQueryService implements IEBService<ElecReceiptResult> {

    private final ReceiptQueryParam param;

    /**
     * Created once, and only its error message is ever set.
     */
    private final ElecReceiptResult result = new ElecReceiptResult();

    public EBReceiptQueryService(ReceiptQueryParam param) {
        this.param = param;
    }

    public ElecReceiptResult downReceipt() {
        return EBServiceExecutor.execute(this);
    }

    @Override
    public boolean validate() {
        // Always true, so the request goes out with whatever the param holds.
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new QueryReceiptRequestBuilder(param);
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // Reuses the account-query helper, with the org taken from the param account's company.
        return AbstractAccountQueryService.bankLogInfo(getEntityName(), param.getAccountBank());
    }

    @Override
    public void handleResultBody(String resultBody) {
        JSONArray receipts = JSON.parseObject(resultBody).getJSONArray("receipts");
        DynamicObject accountBank = param.getAccountBank();
        // Limited to this account and the receipt numbers present in the answer.
        Set<String> storedNos = QueryServiceHelper.query(getEntityName(), "receiptno", new QFilter[]{
                new QFilter("accountbank", "=", accountBank.getPkValue()),
                new QFilter("receiptno", "in", receipts.stream().map(r -> ((JSONObject) r).getString("receiptNo")).collect(Collectors.toList()))})
                .stream().map(r -> r.getString("receiptno")).collect(Collectors.toSet());
        List<DynamicObject> newReceipts = new ArrayList<>();
        for (Object o : receipts) {
            JSONObject receipt = (JSONObject) o;
            // add returns false for numbers already stored and for repeats within this answer, and
            // those are skipped.
            if (!storedNos.add(receipt.getString("receiptNo"))) {
                continue;
            }
            BigDecimal debitAmount = receipt.getBigDecimal("debitAmount");
            DynamicObject elecReceipt = BusinessDataServiceHelper.newDynamicObject(getEntityName());
            elecReceipt.set("billno", receipt.getString("receiptNo"));
            elecReceipt.set("receiptno", receipt.getString("receiptNo"));
            elecReceipt.set("detailid", receipt.getString("detailSeqId"));
            elecReceipt.set("company", accountBank.get("company"));
            elecReceipt.set("accountbank", accountBank);
            elecReceipt.set("bank", accountBank.get("bank"));
            // The currency comes from the param, not from the receipt, and is null when the param
            // has none.
            elecReceipt.set("currency", param.getCurrency());
            elecReceipt.set("bizdate", DateUtils.stringToDate(receipt.getString("transDate"), "yyyy-MM-dd"));
            elecReceipt.set("debitamount", debitAmount);
            elecReceipt.set("creditamount", receipt.getBigDecimal("creditAmount"));
            // "1" when debitAmount is present and non-zero, else "2". For example, a debit of
            // 150.00 gives "1", while 0.00 or a missing amount gives "2".
            elecReceipt.set("creditdebitflag", debitAmount != null && debitAmount.signum() != 0 ? "1" : "2");
            elecReceipt.set("oppunit", receipt.getString("oppAccName"));
            elecReceipt.set("oppbanknumber", receipt.getString("oppAccNo"));
            elecReceipt.set("oppbank", receipt.getString("oppBankName"));
            elecReceipt.set("description", receipt.getString("useCn"));
            elecReceipt.set("bankcheckflag", receipt.getString("kdFlagID"));
            elecReceipt.set("datasource", "frombank");
            elecReceipt.set("ismatch", Boolean.FALSE);
            newReceipts.add(elecReceipt);
        }
        // Runs even when no receipt is new, in which case an empty array is saved.
        SaveServiceHelper.save(newReceipts.toArray(new DynamicObject[0]));
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        result.setErrMsg(errMsg);
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        result.setErrMsg(errMsg);
    }

    @Override
    public ElecReceiptResult getEBResult() {
        return result.getErrMsg() == null ? null : result;
    }

    @Override
    public String getEntityName() {
        return "bei_elecreceipt";
    }
}
