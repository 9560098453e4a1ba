/*
 * Starts a "repay" of failed bank payment bills and then runs their audit or submit as a signed
 * operation. prepareSignData runs first: it marks each original bank bill as REPAY under a guarded
 * database update, saves a fresh copy of each bill and returns the ids of the copies that saved.
 * doSignOperation then audits or submits those copies, and doSignOperateSuccess sends the
 * successful copies on through "commitbe" when their originals were flagged for it. The instance
 * keeps state between these calls: targetBillList holds the new copies, and srouceType holds the
 * source entity number that every operation receives.
 */
package kd.tmc.bei.formplugin.sign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.helper.BankBillCloneHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.sign.ISignExecutor;

public class RepaySignExecutor implements ISignExecutor {
    private static Log logger = LogFactory.getLog(RepaySignExecutor.class);
    private String entityName;
    // 原银行单据
    private List<DynamicObject> bankBillList;
    /**
     * Holds the ids of the original bank bills whose copies must also run "commitbe" after
     * signing. Lookups use equals, so the id type must match the primary key type, which is Long
     * in prepareSignData.
     */
    private Set<Object> needCommitBeIdList;
    private boolean isBankBillAudit;
    // 真实来源单据标识
    private String srouceType;
    /**
     * Holds the new copies of the bank bills. After a save with at least one success it holds only
     * the saved copies, reloaded from the database.
     */
    private List<DynamicObject> targetBillList;

    private StringBuilder errorMessage = new StringBuilder();

    public RepaySignExecutor(List<DynamicObject> bankBillList, String entityName, List<Object> needCommitBeIdList, boolean isBankBillAudit) {
        this.bankBillList = bankBillList;
        this.entityName = entityName;
        this.needCommitBeIdList = new HashSet<>(needCommitBeIdList);
        this.isBankBillAudit = isBankBillAudit;
    }

    @Override
    public List<Object> prepareSignData() {
        // Any bill that already points back to one of these originals through lastsourcebillid
        // means a repay has already been made, so the whole batch is rejected.
        DynamicObject[] targetBillArr = BusinessDataServiceHelper.load(entityName, "tempstatus", new QFilter[]{new QFilter("lastsourcebillid", "in", bankBillList.stream().map(DataEntityBase::getPkValue).toArray())});
        if (targetBillArr.length > 0) {
            throw new KDBizException(ResManager.loadKDString("已有失败重付单据, 不允许再次失败重付", "RepaySignExecutor_2", "tmc-bei-common", new Object[0]));
        } else {
            // These changes are only in memory; they are written by the save after the conditional
            // update below succeeds.
            for (DynamicObject bankBill : bankBillList) {
                bankBill.set("billstatus", BillStatusEnum.REPAY.getValue());
                bankBill.set("payunique", bankBill.getPkValue());
            }
            // Runs in its own new transaction, so a rollback here undoes only the status update,
            // the save and the copies made in this method.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    String tableName = bankBillList.get(0).getDynamicObjectType().getAlias();
                    String payStatusAlias = "bei_bankpaybill".equals(this.entityName) ? "fbankpaystate" : "fpaystate";
                    List<Long> idList = bankBillList.stream().map(o -> {
                        return (Long) o.getPkValue();
                    }).collect(Collectors.toList());
                    // The update only matches rows that are still in AUDIT status and whose pay
                    // state is TF or PS. That makes the status change a guard against concurrent
                    // changes: a row that has moved on is not updated.
                    String sql = "update " + tableName + " set fbillstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ") and fbillstatus = ? and (" + payStatusAlias + " = ? or " + payStatusAlias + " = ?)";
                    int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]{BillStatusEnum.REPAY.getValue(), BillStatusEnum.AUDIT.getValue(), BeBillStatusEnum.TF.getValue(), BeBillStatusEnum.PS.getValue()}));
                    // update行数不对或数据已不对单据状态更换, 返回失败
                    if (result.length >= 1 && result[0] == idList.size()) {
                        SaveServiceHelper.save(bankBillList.toArray(new DynamicObject[0]));
                        targetBillList = new ArrayList<>(bankBillList.size());

                        for (DynamicObject info : bankBillList) {
                            boolean isCommitBe = this.needCommitBeIdList.contains(info.getPkValue());
                            DynamicObject billClone;
                            if ("bei_bankpaybill".equals(this.entityName)) {
                                billClone = BankBillCloneHelper.cloneBankPayBill(info, isCommitBe, this.isBankBillAudit);
                                this.srouceType = info.getString("srcbilltype");
                            } else if ("bei_bankagentpay".equals(this.entityName)) {
                                billClone = BankBillCloneHelper.cloneBankAgentBill(info, isCommitBe, this.isBankBillAudit);
                                this.srouceType = "cas_agentpaybill";
                            } else {
                                if (!"bei_banktransupbill".equals(this.entityName) && !"bei_banktransdownbill".equals(this.entityName)) {
                                    throw new IllegalArgumentException(ResManager.loadKDString("不支持的单据类型", "RepaySignExecutor_0", "tmc-bei-formplugin", new Object[0]));
                                }
                                billClone = BankBillCloneHelper.cloneBankTransBill(info);
                                this.srouceType = "bei_banktransupbill".equals(this.entityName) ? "fca_transupbill" : "fca_transdownbill";
                            }
                            // The copy gets payunique -1, while its original has just had
                            // payunique set to its own primary key.
                            billClone.set("payunique", -1L);
                            this.targetBillList.add(billClone);
                        }

                        OperateOption operate = OperateOption.create();
                        operate.setVariableValue("srcEntityNumber", this.srouceType);
                        OperationResult opResult = TmcOperateServiceHelper.execOperate("save", this.entityName, this.targetBillList.toArray(new DynamicObject[0]), operate);
                        List<Object> successPkIdList = opResult.getSuccessPkIds();
                        if (successPkIdList != null && successPkIdList.size() > 0) {
                            // The loaded type comes from the first copy, which works because every
                            // copy in one call is of the same entity.
                            this.targetBillList = Arrays.asList(TmcDataServiceHelper.load(successPkIdList.toArray(), (IDataEntityType) this.targetBillList.get(0).getDataEntityType()));
                        }

                        return successPkIdList;
                    } else {
                        throw new KDBizException(ResManager.loadKDString("单据状态已更新，请刷新最新状态再进行后续操作", "GenerateBankPayBillService_0", "tmc-bei-business", new Object[0]));
                    }
                } catch (Exception ex) {
                    logger.error(ex);
                    handle.markRollback();
                    throw ex;
                }
            }
        }
    }

    @Override
    public String getId() {
        // Names the sign step in the same way as doSignOperation, which runs "audit" when
        // isBankBillAudit is true and "submit" otherwise.
        return this.isBankBillAudit ? "audit" : "submit";
    }

    @Override
    public OperationResult doSignOperation(List<Object> dataIdList, OperateOption option) {
        // Covers a call made without prepareSignData on this instance: the copies are loaded from
        // the given ids so doSignOperateSuccess can still match them.
        if (this.targetBillList == null) {
            DynamicObject[] bankBillArr = BusinessDataServiceHelper.load(dataIdList.toArray(), EntityMetadataCache.getDataEntityType(this.entityName));
            this.targetBillList = new ArrayList();
            this.targetBillList.addAll(Arrays.asList(bankBillArr));
        }

        String signOp = this.isBankBillAudit ? "audit" : "submit";
        option.setVariableValue("srcEntityNumber", this.srouceType);
        // Failures come back inside the OperationResult instead of being thrown.
        return TmcOperateServiceHelper.execOperateWithoutThrow(signOp, this.entityName, dataIdList.toArray(), option);
    }

    @Override
    public void doSignOperateSuccess(List<Object> successIdList) {
        // Maps each signed copy back to its original through lastsourcebillid, then keeps the
        // originals flagged for commitbe and maps them forward to their copies again. For example,
        // originals 1 and 2 with copies X and Y, success [X] and flags {1,2} give commitbe on X
        // alone.
        DynamicObject[] successSourceBillList = this.targetBillList.stream().filter(o -> {
            return successIdList.contains(o.getPkValue());
        }).map(o -> {
            return this.bankBillList.stream().filter(t -> {
                return t.getPkValue().equals(o.get("lastsourcebillid"));
            }).findFirst().orElse(null);
        }).filter(Objects::nonNull).distinct().toArray(DynamicObject[]::new);
        Object[] needCommitBeBankIdArr = Arrays.stream(successSourceBillList).filter(o -> {
            return this.needCommitBeIdList.contains(o.getPkValue());
        }).map(o -> {
            return this.targetBillList.stream().filter(t -> {
                return t.get("lastsourcebillid").equals(o.getPkValue());
            }).findFirst().orElse(null);
        }).filter(Objects::nonNull).distinct().map(DataEntityBase::getPkValue).toArray();
        if (needCommitBeBankIdArr.length > 0) {
            TmcOperateServiceHelper.execOperate("commitbe", this.entityName, needCommitBeBankIdArr, OperateOption.create());
        }

    }

    @Override
    public void doSignOperateFailed(Exception e) {
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage.length() > 0 ? this.errorMessage.toString() : null;
    }
}
