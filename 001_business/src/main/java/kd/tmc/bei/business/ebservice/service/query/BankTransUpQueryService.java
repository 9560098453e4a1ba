/*
 * Queries the bank-side result for one transfer-up bill entry and pushes it back to the source
 * bill. The base class drives the flow and takes the request builder built here from the bill and
 * its entry. The parsed pay details go to handlePayDetails, which writes status, bank message and
 * check flag onto the entry, recomputes the bill's pay state and packs one SyncStatusInfo.
 * syncRemoteStatus then sends each info to the fca pay service. On failure, handleException or
 * handleRollback write the error message onto the entry and save the bill, and both fields tie
 * each instance to that one bill and entry.
 */
package kd.tmc.bei.business.ebservice.service.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.QueryPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.banktrans.BankTransUpRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayBody;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 银行资金上划查询服务
 */
public class BankTransUpQueryService extends AbstractQueryService {
    private static Log logger = LogFactory.getLog(BankTransUpQueryService.class);
    /**
     * The single entry row this query covers: its primary key must match the returned detail
     * sequence id, and its status, bankreturnmsg and bankcheckflag fields are written here.
     */
    private DynamicObject entry;
    /**
     * Header of the transfer-up bill that owns the entry: it is handed to the base class as a
     * one-item list and is the object saved on failure.
     */
    private DynamicObject bankPayBill;

    /**
     * isForceQuery goes to the base class, and getRequestBuilder reuses that value when building
     * the query request.
     */
    public BankTransUpQueryService(DynamicObject bankPayBill, DynamicObject entry, boolean isForceQuery) {
        super(Collections.singletonList(bankPayBill), isForceQuery);
        this.bankPayBill = bankPayBill;
        this.entry = entry;
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new QueryPayRequestBuilder(new BankTransUpRequestDataSource(bankPayBill, entry), isForceQuery);
    }

    /**
     * Local bill entity of this service; the remote status sync below uses the separate
     * fca_transupbill type.
     */
    public String getEntityName() {
        return "bei_banktransupbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoFactory.generateBankLogInfo(Collections.singletonList(bankPayBill));
    }

    /**
     * Turns the bank's reply into one SyncStatusInfo with one SyncStatusDetail and updates the
     * entry in memory only, since nothing is saved here. Only a single detail whose detailSeqID
     * equals the entry's primary key as a string is accepted; zero, several or a mismatching
     * detail throw KDBizException before any field changes.
     */
    @Override
    protected List<SyncStatusInfo> handlePayDetails(List<PayDetail> details) {
        SyncStatusInfo syncInfo = new SyncStatusInfo();
        List<SyncStatusDetail> detailList = new ArrayList<>(details.size());
        syncInfo.setDetailList(detailList);
        syncInfo.setEntityType("fca_transupbill");
        // With an empty list the size check fails first, so get(0) is only reached when there is
        // exactly one element.
        if (details.size() != 1 || !details.get(0).getDetailSeqID().equals(entry.getPkValue().toString())) {
            throw new KDBizException(ResManager.loadKDString("同步付款状态失败, 未接收到有效的银企云返回信息", "BankTransUpQueryService_0", "tmc-bei-business"));
        }
        PayDetail firstDetail = details.get(0);
        SyncStatusDetail syncDetail = new SyncStatusDetail();
        detailList.add(syncDetail);
        // Links the detail back to the source pay bill entry through sourceentryid.
        syncDetail.setPayBillEntryId(entry.getLong("sourceentryid"));
        // The bank status code is mapped to a bill status value; the same string is written to the
        // entry and reported as the entry pay status.
        String entryStatus = BeServiceHelper.transferState(firstDetail.getEbStatus()).getValue();
        entry.set("status", entryStatus);
        StringBuilder msgSb = new StringBuilder();
        // The message is the localized prefix, the bank text and ';', then the status message:
        // bank text X and status message Y give prefix+X;Y, and an empty part is left out.
        if (StringUtils.isNotEmpty(firstDetail.getBankMsg())) {
            msgSb.append(ResManager.loadKDString("银行返回信息：", "BankAgentQueryService_0", "tmc-bei-business"))
                .append(firstDetail.getBankMsg())
                .append(';');
        }
        if (StringUtils.isNotEmpty(firstDetail.getEbStatusMsg())) {
            msgSb.append(firstDetail.getEbStatusMsg());
        }
        String ebStatusMsg = msgSb.toString();
        // Cut to at most 255 characters, so a 300-character message keeps its first 255; with both
        // parts empty the entry gets an empty string.
        if (StringUtils.isNotEmpty(ebStatusMsg)) {
            ebStatusMsg = ebStatusMsg.substring(0, Math.min(255, ebStatusMsg.length()));
        }
        entry.set("bankreturnmsg", ebStatusMsg);
        String kdFlagId = firstDetail.getKdFlagID();
        // Replies without kdFlagID fall back to the bank detail sequence id; the chosen value
        // becomes both the entry's check flag and the detail's bank sequence id.
        if (kdFlagId == null) {
            // 兼容处理
            logger.info("kdFlagId is null");
            kdFlagId = firstDetail.getBankDetailSeqId();
        }
        entry.set("bankcheckflag", kdFlagId);

        DynamicObjectCollection entrys = bankPayBill.getDynamicObjectCollection("entrys");
        // 付款状态
        String payStatus = getPayStatus(entrys);
        bankPayBill.set("paystate", payStatus);
        BeBillStatusEnum[] billStatusEnums = BeBillStatusEnum.values();
        Map<BeBillStatusEnum, Integer> entryStatusMap = new HashMap<>(billStatusEnums.length);
        for (BeBillStatusEnum eachStatus : billStatusEnums) {
            entryStatusMap.put(eachStatus, 0);
        }
        for (DynamicObject row : entrys) {
            if (entry.getString("id").equals(row.getString("id"))) {
                // 该分录正好是本次执行协议对应的分录。
                BeBillStatusEnum rowStatus = BeBillStatusEnum.valueOf(row.getString("status"));
                entryStatusMap.put(rowStatus, entryStatusMap.get(rowStatus) + 1);
            }
        }

        // The batch id comes from the single detail, and the bill's own id and its sourcebillid
        // tie the info to both bills.
        syncInfo.setBatchSeqId(details.get(0).getBatchSeqID());
        syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
        syncInfo.setErrMsg(null);
        syncInfo.setBankBillId(bankPayBill.getLong("id"));
        syncInfo.setPayBillId(bankPayBill.getLong("sourcebillid"));
        syncInfo.setBankPayStatus(payStatus);

        syncDetail.setEbSeqId(firstDetail.getEbSeqId());
        syncDetail.setEbStatusMsg(ebStatusMsg);
        syncDetail.setBankMsg(firstDetail.getBankMsg());
        syncDetail.setBankBatchSeqId(firstDetail.getBankBatchSeqId());
        syncDetail.setBankDetailSeqId(kdFlagId);
        syncDetail.setResponseSerialNo(firstDetail.getResponseSerialNo());
        syncDetail.setBankEntryPayStatus(entryStatus);
        return Collections.singletonList(syncInfo);

    }

    /**
     * Calls fca's PayRpcApiService.syncBankBillStatus once per info with the fca_transupbill type
     * and the info as JSON, and parses each JSON reply into a SyncStatusResult, so results keep
     * the input order.
     */
    @Override
    protected List<SyncStatusResult> syncRemoteStatus(List<SyncStatusInfo> syncInfoList) {
        List<SyncStatusResult> resultList = new ArrayList<>(syncInfoList.size());
        for (SyncStatusInfo syncInfo : syncInfoList) {
            String resultStr = (String) DispatchServiceHelper.invokeBizService("tmc", "fca", "PayRpcApiService", "syncBankBillStatus", new Object[]{"fca_transupbill", SerializationUtils.toJsonString(syncInfo)});
            SyncStatusResult result = JSON.parseObject(resultStr, SyncStatusResult.class);
            resultList.add(result);
        }
        return resultList;
    }

    /**
     * 获取分录子账户对应的银行类别id
     */
    public Long getBankCateId() {
        // The bank category comes from the entry's sub-account, not from the bill header.
        return BankCateHelper.getBankCateId(entry.getDynamicObject("subacct"));
    }

    /**
     * Writes the exception message into the entry when the bill's rows contain a row with the
     * entry's primary key, then saves the whole bill.
     */
    @Override
    protected void handleRollback(String errMsg, Exception e) {
        DynamicObjectCollection entrys = bankPayBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entryObj : entrys) {
            if (entry.getPkValue().equals(entryObj.getPkValue())) {
                // ID相等  当前分录更新返回信息
                entry.set("bankreturnmsg", e.getMessage());
            }
        }
        TmcDataServiceHelper.save(new DynamicObject[]{bankPayBill});
    }

    /**
     * 调用银企云服务失败后的处理。
     */
    @Override
    protected void handleException(PayBody result, Exception e) {
        DynamicObjectCollection entrys = bankPayBill.getDynamicObjectCollection("entrys");
        boolean isUnknownBatch = false;
        // Only an EBBizNCException with code tmc.bei.UNKNOWN_BATCH sets the entry to NC; any other
        // failure just records the message.
        if (e instanceof EBBizNCException) {
            String code = ((EBBizNCException) e).getErrorCode().getCode();
            if ("tmc.bei.UNKNOWN_BATCH".equals(code)) {
                isUnknownBatch = true;
            }
        }
        for (DynamicObject entryObj : entrys) {
            if (entry.getPkValue().equals(entryObj.getPkValue())) {
                if (isUnknownBatch) {
                    entry.set("status", BeBillStatusEnum.NC.getValue());
                }
                // ID相等  当前分录更新返回信息
                entry.set("bankreturnmsg", e.getMessage());
            }
        }
        // 付款状态
        String payStatus = getPayStatus(entrys);
        bankPayBill.set("paystate", payStatus);
        TmcDataServiceHelper.save(new DynamicObject[]{bankPayBill});
    }
}
