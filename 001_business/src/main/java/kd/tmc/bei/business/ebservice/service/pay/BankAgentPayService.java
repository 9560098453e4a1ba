/*
 * Drives one bank agent payment batch built from a list of bank agent pay bills, using the first
 * bill's id as the batch sequence id. Before the request, one guarded SQL update moves every bill
 * from OP to OS. The bills and their entries are then saved with the batch id and submit time. The
 * request builder, bank category and log info are all derived from the same list. After the
 * response, the result hooks either map the bank's details back to the entries, keep the bills in
 * OS with the error message, return them to OP, or delete them and reopen their source bills.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ebservice.log.BankLogInfoFactory;
import kd.tmc.bei.business.ebservice.request.OverseaPayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.PayRequestBuilder;
import kd.tmc.bei.business.ebservice.request.datasource.bankagent.BankAgentRequestDataSource;
import kd.tmc.bei.common.helper.BankCateHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

public class BankAgentPayService extends AbstractPayService {

    /**
     * Bills sent together in one batch; the list must hold at least one bill, because the first
     * bill decides the batch id, the request type and the bank category.
     */
    private List<DynamicObject> bankBillList;

    /**
     * Batch sequence id sent with the request and stored as each bill's serial number.
     */
    private String batchSeqId;

    public BankAgentPayService(List<DynamicObject> bankBillList, boolean isBankPay) {
        super(isBankPay);
        this.bankBillList = bankBillList;
        // 查询银行批次号直接使用银行付款单的id作为批次号
        this.batchSeqId = bankBillList.get(0).getString("id");
    }

    @Override
    protected void beforeDoRequest() {
        // 检验是否可以生成电子付款单
        List<Long> idList = bankBillList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // The WHERE clause matches only bills that are still in OP and audited, so rows changed
        // elsewhere are not counted; the statement runs once with a single parameter set.
        int[] result = DB.executeBatch(DBRouteConst.TMC,
                "update t_bei_bankagentpaybill set fpaystate = ? "
                        + "where fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ") and fpaystate = ? "
                        + " and fbillstatus = ?",
                Collections.singletonList(new Object[]{BeBillStatusEnum.OS.getValue(),
                        BeBillStatusEnum.OP.getValue(), BillStatusEnum.AUDIT.getValue()}));
        // result[0] is the row count of that one statement; with three bills of which one is
        // already OS, only two rows change, and the mismatch aborts with a KDBizException before
        // any request is made.
        if (result.length < 1 || result[0] != bankBillList.size()) {
            throw new KDBizException(ResManager.loadKDString("银行付款状态已更新，请刷新最新状态再进行后续操作",
                    "GenerateBankPayBillService_0", "tmc-bei-business", new Object[0]));
        } else {
            // 校验通过后更新银行付款单
            for (DynamicObject bankAgentBill : bankBillList) {
                // The in-memory objects are brought to the same OS state the SQL wrote, so the
                // save below does not write back an older pay state.
                DynamicObjectCollection entries = bankAgentBill.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entries) {
                    entry.set("status", BeBillStatusEnum.OS.getValue());
                }
                bankAgentBill.set("serialnumber", batchSeqId);
                bankAgentBill.set("submittime", new Date());
                bankAgentBill.set("paystate", BeBillStatusEnum.OS.getValue());
            }
            // This save also stores the serial number and submit time, which the SQL update does
            // not set.
            SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 处理银行返回的成功信息
     * 
     * @param details 成功的付款明细
     * @return 同步状态信息集合
     */
    @Override
    protected List<SyncStatusInfo> handleSuccessResult(List<PayDetail> details) {
        List<SyncStatusInfo> resultList = new ArrayList<>(bankBillList.size());
        // 转换下为seqid - payDetail
        Map<String, PayDetail> detailSeqIdToDetailMap =
                details.stream().collect(Collectors.toMap(PayDetail::getDetailSeqID, Function.identity(), (a, b) -> a));
        for (DynamicObject bankAgentBill : bankBillList) {
            DynamicObjectCollection entryList = bankAgentBill.getDynamicObjectCollection("entrys");
            SyncStatusInfo syncInfo = new SyncStatusInfo();
            List<SyncStatusDetail> syncStatusList = new ArrayList<>(details.size());
            // This local variable shadows the field and only tracks whether any entry of this bill
            // matched a detail.
            String batchSeqId = null;
            for (DynamicObject entry : entryList) {
                // Entries are matched by their primary key as text, so a detail's sequence id must
                // equal the entry id to be picked up.
                String entryIdStr = entry.getPkValue().toString();
                PayDetail detail = detailSeqIdToDetailMap.get(entryIdStr);
                // Entries without a returned detail are left out of the status list.
                if (detail == null) {
                    continue;
                }
                if (batchSeqId == null) {
                    batchSeqId = detail.getBatchSeqID();
                }
                SyncStatusDetail detailStatus = new SyncStatusDetail();
                detailStatus.setEbSeqId(detail.getEbSeqId());
                detailStatus.setEbStatusMsg(detail.getEbStatusMsg());
                detailStatus.setBankMsg(detail.getBankMsg());
                detailStatus.setBankBatchSeqId(detail.getBankBatchSeqId());
                detailStatus.setBankDetailSeqId(detail.getBankDetailSeqId());
                detailStatus.setResponseSerialNo(detail.getResponseSerialNo());
                // The entry's current status is passed on as the bank pay status and is not
                // changed here.
                detailStatus.setBankEntryPayStatus(entry.getString("status"));
                detailStatus.setPayBillEntryId((Long)entry.getPkValue());
                syncStatusList.add(detailStatus);
            }
            // 没有匹配到任何明细的单据不构造返回结果
            if (batchSeqId != null) {
                // The reported batch id is taken from the first detail of the whole response, not
                // from the matched detail.
                syncInfo.setBatchSeqId(details.get(0).getBatchSeqID());
                syncInfo.setStatusCode(EBResultStatusCode.SUCCESS);
                syncInfo.setErrMsg(null);
                syncInfo.setBankBillId((Long)bankAgentBill.getPkValue());
                syncInfo.setPayBillId(bankAgentBill.getLong("sourcebillid"));
                syncInfo.setDetailList(syncStatusList);
                // Results are tagged with the entity type cas_agentpaybill and carry the bill's
                // sourcebillid as the pay bill id.
                syncInfo.setEntityType("cas_agentpaybill");
                resultList.add(syncInfo);
            }
        }
        return resultList;
    }

    @Override
    protected void handleEBException(String errMsg) {
        // Bills and entries stay in OS and each entry keeps the error message; unlike
        // handleBankPayRollback, the serial number and submit time are not cleared.
        for (DynamicObject bankAgentBill : bankBillList) {
            bankAgentBill.set("paystate", BeBillStatusEnum.OS.getValue());
            DynamicObjectCollection entries = bankAgentBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                entry.set("status", BeBillStatusEnum.OS.getValue());
                entry.set("bankreturnmsg", errMsg);
            }
        }
        SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
    }

    @Override
    protected void handleBankPayRollback(String errMsg) {
        // Undoes beforeDoRequest: entries and bills return to OP, and the serial number and submit
        // time are cleared so the bills can be submitted again.
        for (DynamicObject bankAgentBill : bankBillList) {
            DynamicObjectCollection entries = bankAgentBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                entry.set("status", BeBillStatusEnum.OP.getValue());
                entry.set("bankreturnmsg", errMsg);
            }
            bankAgentBill.set("serialnumber", null);
            bankAgentBill.set("submittime", null);
            bankAgentBill.set("paystate", BeBillStatusEnum.OP.getValue());
        }
        SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
    }

    @Override
    protected void handleBizPayRollback(String errMsg) {
        // 回滚源单：恢复审核状态，重置付款唯一标识
        Object[] sourceBillIdArr =
                bankBillList.stream().map(o -> o.getLong("LASTSOURCEBILLID")).filter(o -> o != 0).toArray();
        if (sourceBillIdArr.length > 0) {
            DynamicObject[] sourceBillArr =
                    TmcDataServiceHelper.load(sourceBillIdArr, EntityMetadataCache.getDataEntityType(getEntityName()));
            for (DynamicObject sourceBill : sourceBillArr) {
                // Reopened source bills return to audited status and get payunique set to -1.
                sourceBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                sourceBill.set("payunique", -1L);
            }
            SaveServiceHelper.save(sourceBillArr);
        }

        // 删除银行付款，加付款状态条件以防删错
        Object[] idArr = bankBillList.stream().map(DataEntityBase::getPkValue).toArray();
        QFilter idFilter = new QFilter("id", "in", idArr);
        QFilter payStateFilter = new QFilter("paystate", "=", BeBillStatusEnum.OS.getValue());
        // Only bills still in OS are deleted, so with two bills of which one has moved on, one row
        // is deleted and the count check throws a KDBizException; the source bill save above has
        // already run by then.
        int lines = DeleteServiceHelper.delete(getEntityName(), new QFilter[] {idFilter, payStateFilter});
        if (lines != bankBillList.size()) {
            throw new KDBizException(ResManager.loadKDString("银行付款状态已更新，请刷新最新状态再进行后续操作",
                    "GenerateBankPayBillService_0", "tmc-bei-business", new Object[0]));
        }
    }

    @Override
    protected List<DynamicObject> getBankBillList() {
        return bankBillList;
    }

    public String getEntityName() {
        return "bei_bankagentpay";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoFactory.generateBankLogInfo(bankBillList);
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // Only the first bill's istranspay flag is read, so it picks the builder for the whole
        // batch: the oversea builder, or PayRequestBuilder with the pay_for_salary type.
        boolean isOverseaPay = bankBillList.get(0).getBoolean("istranspay");
        BankAgentRequestDataSource bankAgentRequestDataSource =
                new BankAgentRequestDataSource(batchSeqId, bankBillList);
        if (isOverseaPay) {
            return new OverseaPayRequestBuilder(bankAgentRequestDataSource);
        } else {
            return new PayRequestBuilder("pay_for_salary", bankAgentRequestDataSource);
        } 
    }

    public Long getBankCateId() {
        // The bank category comes from the accountbank of the first bill only.
        return BankCateHelper.getBankCateId(bankBillList.get(0).getDynamicObject("accountbank"));
    }
}
