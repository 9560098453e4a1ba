/*
 * Applies and reverses matches between bank transaction details (bei_transdetail_cas) and the
 * business bills they settle: payment, receipt, agent-pay, foreign-exchange, transfer-up,
 * transfer-down and transfer-handle bills, plus the bank journals sourced from those bills.
 * Callers hand over a list of AutoMatchInfoParam rows, each pairing one transaction detail with
 * one bill (or bill entry), an amount, a trace type and bank-check flags; excute packs that list
 * as JSON into a CommonParam and drives four TCC participants in one distributed session. The lock
 * and release methods reserve rows with conditional batch SQL, so a row already taken by another
 * match makes the call return false. The update and cancel methods load the details and bills,
 * rewrite their match state, flags and trade dates, and register commit listeners that run
 * automatic receive/pay (or their cancel) in a new transaction after the outer one commits.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.botp.helper.CasHelper;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.opservice.helper.DealTheSameNameTransHelper;
import kd.tmc.bei.business.opservice.helper.RecPayRuleHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.ClaimStatusEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.SystemParameterHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 自动匹配工具类
 *
 */
public class AutoMatchServiceHelper {

    private static final Log logger = LogFactory.getLog(AutoMatchServiceHelper.class);
    /**
     * Key under which createCommonParam stores the JSON form of the AutoMatchInfoParam list and
     * getAutoMatchInfoList reads it back; both sides must use this same key.
     */
    private static final String AUTOMATCHINFOKEY = "AutoMatchInfoList";
    /**
     * Keys of the extra entries excute places in the CommonParam next to the JSON list;
     * updateTransDetails reads RECEREDWAY, RULENAME and AUTORECPAYBIZBILLID back from it.
     */
    public static final String RECEREDWAY = "receredway";
    public static final String RULENAME = "rulename";
    public static final String DOEXECUTE = "DoExecute";
    public static final String AUTORECPAYBIZBILLID = "autoRecPayBizBillId";
    /**
     * Keys of the inner map built by getFieldMap, naming one bill part's pre-match amount, match
     * flag and pre-flag properties.
     */
    private static final String PRE_MATCH_AMT = "preMatchAmount";
    private static final String MATCH_FLAG = "matchFlag";
    private static final String IS_PRE_FLAG = "isPreFlag";

    /**
     * Bill types kept under the TMC route instead of the cas route: saveBotpRelation,
     * doHandMergeDetail and doHandLinkDetail choose DBRouteConst.TMC for them, updateRecedBills
     * and doHandLinkDetail treat them as always carrying a bank-check flag, and updateBankJournals
     * skips loading them.
     */
    public static final List<String> mTmcDb = Arrays.asList("fca_transupbill",
            "fca_transdownbill", "ifm_transhandlebill");
    /**
     * Receive ways that send a detail down the hand-link cancel path in cancelRecedBills even when
     * its ishandlink flag is false.
     */
    private static final List<String> MATCHRECEREDWAYLIST = Arrays.asList(ReceredWayEnum.AUTOMATCH.getValue(),
            ReceredWayEnum.HANDMATCH.getValue());
    /**
     * Same list plus BEIPAY; in cancelRecedBills a detail whose receive way is outside this list,
     * and that is not hand-linked, is cancelled as a hand-merge, and only details outside it get
     * the same-name transfer cancel.
     */
    private static final List<String> RECEREDWAYLIST = Arrays.asList(ReceredWayEnum.AUTOMATCH.getValue(),
            ReceredWayEnum.HANDMATCH.getValue(), ReceredWayEnum.BEIPAY.getValue());

    /**
     * 获取统一参数对象
     *
     * @param param
     * @return
     */
    public static CommonParam getCommonParam(Object param) {
        // Any other argument, null included, yields a fresh empty CommonParam, so callers never
        // fail on the cast and simply find no entries.
        if (param instanceof CommonParam) {
            return (CommonParam) param;
        }
        return new CommonParam();
    }

    /**
     * 获取统一参数对象中的AutoMatchInfoParam集合
     *
     * @param comParam
     * @return
     */
    public static List<AutoMatchInfoParam> getAutoMatchInfoList(CommonParam comParam) {
        // Reads the JSON text stored by createCommonParam and turns it back into
        // AutoMatchInfoParam objects.
        String tAutoMatchInfoListStr = comParam.getString(AUTOMATCHINFOKEY);
        List<AutoMatchInfoParam> tAutoMatchInfoParamList = new ArrayList<>();
        try {
            // The list is pre-set to an empty ArrayList, so if parsing throws, the method still
            // returns an empty list rather than null.
            tAutoMatchInfoParamList = SerializationUtils.fromJsonStringToList(tAutoMatchInfoListStr, AutoMatchInfoParam.class);
        } catch (Exception e) {
            // A parse failure is only logged; downstream update and cancel methods then work on
            // zero rows instead of aborting.
            logger.error("获取AutoMatchInfoParam：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return tAutoMatchInfoParamList;

    }

    /**
     * Only the match list goes in here, as a JSON string; excute adds the remaining keys
     * afterwards.
     */
    public static CommonParam createCommonParam(List<AutoMatchInfoParam> tAutoMatchInfoList) {

        CommonParam param = new CommonParam();
        param.put(AUTOMATCHINFOKEY, SerializationUtils.toJsonString(tAutoMatchInfoList));
        return param;
    }

    public static void excute(List<AutoMatchInfoParam> tAutoMatchInfoList, String receredway,
                              Map<Long, String> tRuleNameMap, Boolean doexecute, Set<Object> autoRecPayBizBillIdSet) throws Exception {
        // All four TCC participants receive this one CommonParam, so every extra entry added below
        // is visible to each of them.
        CommonParam param = createCommonParam(tAutoMatchInfoList);
        param.put(RECEREDWAY, receredway);
        // Null inputs are replaced with an empty map and set so participants always find these
        // keys populated.
        if (tRuleNameMap == null) tRuleNameMap = new HashMap<>();
        param.put(RULENAME, tRuleNameMap);
        param.put(DOEXECUTE, doexecute);
        if (autoRecPayBizBillIdSet == null) autoRecPayBizBillIdSet = new HashSet<>();
        param.put(AUTORECPAYBIZBILLID, autoRecPayBizBillIdSet);
        // One TCC session named bei_automatch groups the four participants, so they commit or roll
        // back together.
        TCCSession session = DtxFactory.createTCC("bei_automatch");
        try {
            // The participant order depends on the flag: when executing a match the
            // transaction-detail participant runs first, when not it runs last, after the TMC
            // bill, bill and bank-journal participants.
            if (doexecute) {
                session.Try("tmc", "bei", "AutoMatchDetailTCCService", param, "matchdetail");
                session.Try("tmc", "bei", "AutoMatchTmcBillTCCService", param, "matchbill");
                session.Try("tmc", "bei", "AutoMatchBillTCCService", param, "matchbill");
                session.Try("tmc", "bei", "AutoMatchBankJournalTCCService", param, "matchbankjournal");
            } else {
                // Non-execute order: bill-side participants first, detail participant last.
                session.Try("tmc", "bei", "AutoMatchTmcBillTCCService", param, "matchbill");
                session.Try("tmc", "bei", "AutoMatchBillTCCService", param, "matchbill");
                session.Try("tmc", "bei", "AutoMatchBankJournalTCCService", param, "matchbankjournal");
                session.Try("tmc", "bei", "AutoMatchDetailTCCService", param, "matchdetail");
            }
        } catch (Exception e) {
            // Any exception from a Try call rolls back the whole session, then the original
            // exception is rethrown to the caller.
            session.rollback();
            throw e;
        }
        // Commit is reached only after all four Try calls returned without throwing.
        session.commit();
    }

    /**
     * 锁定交易明细
     *
     * @param tAutoMatchInfoParamList
     * @return
     */
    public static boolean lockOrReleaseTransDetails(boolean isLock, List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        // Builds one SQL row per distinct detail id; deduplication matters because a second update
        // of the same id in the lock batch would match no row (freceredtype is already '1') and
        // fail the whole lock in executeBatchSql.
        String tUpdateSql;
        if (isLock) {
            // 锁定交易明细
            tUpdateSql = "update t_bei_transdetail set freceredtype='1' where freceredtype='0' and fid = ?";
        } else {
            // 释放交易明细(不管是已清分还是待清分恢复为0)
            tUpdateSql = "update t_bei_transdetail set freceredtype='0' where freceredtype in ('0','1') and fid = ?";
        }
        // Example: params for details 5, 5 and 9 give two batch rows, {5} and {9}.
        List<Object[]> transDetailIds = tAutoMatchInfoParamList.stream().map(AutoMatchInfoParam::getTransDetailId)
                .distinct().map(item -> new Object[]{item}).collect(Collectors.toList());
        // On release the where-clause accepts '0' as well as '1', so releasing a detail that was
        // never locked still updates one row and counts as success.
        return executeBatchSql("bei_transdetail_cas", tUpdateSql, transDetailIds);

    }

    /**
     * 锁定或释放业务单据
     *
     * @param tAutoMatchInfoParamList
     * @return
     */
    public static boolean lockOrReleaseRecedBills(boolean isLock, List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        // Params are grouped by their raw bill type; for every type the amounts are summed per
        // bill (or per entry) so each row is locked with the total it will carry, and release must
        // later be called with the same rows to produce the same totals. Returns false at the
        // first batch that does not change every row; batches already run in this call are left as
        // they are. Types not listed below are not locked and do not affect the result.
        Map<String, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
        for (Map.Entry<String, List<AutoMatchInfoParam>> tAutoMatchInfoParamEntry : tAutoMatchInfoParamMap.entrySet()) {

            // For payment and receipt bills this yields the keys bei_intelpay and bei_intelrec,
            // which are used below only to split params by their source entity.
            Map<String, Map<String, String>> billFieldMap = getBillFieldMap(getRecedBillType(tAutoMatchInfoParamEntry.getKey()));
            // The raw key may be a synonym such as cas_paybill_cash, so it is mapped to
            // cas_paybill before the check and before choosing the DB route.
            if (Arrays.asList("cas_paybill", "cas_recbill").contains(getRecedBillType(tAutoMatchInfoParamEntry.getKey()))) {
                for (Map.Entry<String, Map<String, String>> tFieldMap : billFieldMap.entrySet()) {
                    // Params whose source entity is neither bei_intelpay nor bei_intelrec match no
                    // key and are never locked here.
                    List<AutoMatchInfoParam> tAutoMatchInfoParamCollect =
                            tAutoMatchInfoParamEntry.getValue().stream()
                                    .filter(o -> tFieldMap.getKey().equals(o.getSourceEntity()))
                                    .collect(Collectors.toList());
                    if (tAutoMatchInfoParamCollect.size() > 0) {
                        // Taking the SQL from the first param is enough because every param in
                        // this group shares the bill type and source entity, which are all
                        // getUpdateSql looks at for these types.
                        String tUpdateSql = getUpdateSql(tAutoMatchInfoParamCollect.get(0), isLock);
                        // Each row is {summed amount, bill id}, matching the two placeholders of
                        // the update SQL. Example: amounts 100 and 50 for bill 7 give the single
                        // row {150, 7}.
                        List<Object[]> paramList = tAutoMatchInfoParamCollect.stream()
                                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId,
                                        Collectors.mapping(AutoMatchInfoParam::getAmount, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))))
                                .entrySet().stream().map(item -> new Object[]{item.getValue(), item.getKey()}).collect(Collectors.toList());
                        // The route comes from the mapped bill type, so synonyms reach the payment
                        // bill tables.
                        if (!executeBatchSql(getRecedBillType(tAutoMatchInfoParamEntry.getKey()), tUpdateSql, paramList)) {
                            return false;
                        }
                    }
                }
            } else if ("cas_agentpaybill".equals(tAutoMatchInfoParamEntry.getKey())) {
                // Agent-pay params with a non-zero entry id lock entry rows; those with entry id 0
                // lock the bill head below.
                List<AutoMatchInfoParam> collectInEntry = tAutoMatchInfoParamEntry.getValue().stream()
                        .filter(o -> Long.compare(o.getRecedBillEntryId(), 0L) != 0)
                        .collect(Collectors.toList());
                if (!collectInEntry.isEmpty()) {
                    String tUpdateSql = getUpdateSql(collectInEntry.get(0), isLock);
                    // Entry rows are keyed by entry id, so two params on the same entry add up to
                    // one {amount, entry id} row.
                    List<Object[]> paramList = collectInEntry.stream()
                            .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillEntryId,
                                    Collectors.mapping(AutoMatchInfoParam::getAmount, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))))
                            .entrySet().stream().map(item -> new Object[]{item.getValue(), item.getKey()}).collect(Collectors.toList());
                    if (!executeBatchSql(tAutoMatchInfoParamEntry.getKey(), tUpdateSql, paramList)) {
                        return false;
                    }
                }
                // Head-level params, summed per bill id.
                List<AutoMatchInfoParam> collectInHead = tAutoMatchInfoParamEntry.getValue().stream()
                        .filter(o -> Long.compare(o.getRecedBillEntryId(), 0L) == 0)
                        .collect(Collectors.toList());
                if (!collectInHead.isEmpty()) {
                    String tUpdateSql = getUpdateSql(collectInHead.get(0), isLock);
                    List<Object[]> paramList = collectInHead.stream()
                            .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId,
                                    Collectors.mapping(AutoMatchInfoParam::getAmount, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))))
                            .entrySet().stream().map(item -> new Object[]{item.getValue(), item.getKey()}).collect(Collectors.toList());
                    if (!executeBatchSql(tAutoMatchInfoParamEntry.getKey(), tUpdateSql, paramList)) {
                        return false;
                    }
                }
            } else if ("cas_exchangebill".equals(tAutoMatchInfoParamEntry.getKey())) {
                // Exchange-bill params without a trace type are dropped; the rest are grouped by
                // trace type because buy, sell and fee each use their own pre-amount and flag
                // columns.
                Map<String, List<AutoMatchInfoParam>> collect = tAutoMatchInfoParamEntry.getValue().stream()
                        .filter(o -> o.getTraceType() != null && o.getTraceType().trim().length() > 0)
                        .collect(Collectors.groupingBy(AutoMatchInfoParam::getTraceType));
                for (Map.Entry<String, List<AutoMatchInfoParam>> collectItem : collect.entrySet()) {
                    String tUpdateSql = getUpdateSql(collectItem.getValue().get(0), isLock);
                    // Within one trace type, amounts are summed per bill, giving one {amount, bill
                    // id} row per exchange bill.
                    List<Object[]> paramList = collectItem.getValue().stream()
                            .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId,
                                    Collectors.mapping(AutoMatchInfoParam::getAmount, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))))
                            .entrySet().stream().map(item -> new Object[]{item.getValue(), item.getKey()}).collect(Collectors.toList());
                    if (!executeBatchSql(tAutoMatchInfoParamEntry.getKey(), tUpdateSql, paramList)) {
                        return false;
                    }
                }
            } else if ("fca_transupbill".equals(tAutoMatchInfoParamEntry.getKey())) {
                // Transfer-up bills follow the same entry/head split as agent-pay bills.
                List<AutoMatchInfoParam> collectInEntry = tAutoMatchInfoParamEntry.getValue().stream()
                        .filter(o -> Long.compare(o.getRecedBillEntryId(), 0L) != 0)
                        .collect(Collectors.toList());
                if (!collectInEntry.isEmpty()) {
                    String tUpdateSql = getUpdateSql(collectInEntry.get(0), isLock);
                    List<Object[]> paramList = collectInEntry.stream()
                            .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillEntryId,
                                    Collectors.mapping(AutoMatchInfoParam::getAmount, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))))
                            .entrySet().stream().map(item -> new Object[]{item.getValue(), item.getKey()}).collect(Collectors.toList());
                    if (!executeBatchSql(tAutoMatchInfoParamEntry.getKey(), tUpdateSql, paramList)) {
                        return false;
                    }
                }
                List<AutoMatchInfoParam> collectInHead = tAutoMatchInfoParamEntry.getValue().stream()
                        .filter(o -> Long.compare(o.getRecedBillEntryId(), 0L) == 0)
                        .collect(Collectors.toList());
                if (!collectInHead.isEmpty()) {
                    String tUpdateSql = getUpdateSql(collectInHead.get(0), isLock);
                    List<Object[]> paramList = collectInHead.stream()
                            .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId,
                                    Collectors.mapping(AutoMatchInfoParam::getAmount, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))))
                            .entrySet().stream().map(item -> new Object[]{item.getValue(), item.getKey()}).collect(Collectors.toList());
                    if (!executeBatchSql(tAutoMatchInfoParamEntry.getKey(), tUpdateSql, paramList)) {
                        return false;
                    }
                }
            } else if ("fca_transdownbill".equals(tAutoMatchInfoParamEntry.getKey())) {
                // Transfer-down bills follow the same entry/head split as agent-pay bills.
                List<AutoMatchInfoParam> collectInEntry = tAutoMatchInfoParamEntry.getValue().stream()
                        .filter(o -> Long.compare(o.getRecedBillEntryId(), 0L) != 0)
                        .collect(Collectors.toList());
                if (!collectInEntry.isEmpty()) {
                    String tUpdateSql = getUpdateSql(collectInEntry.get(0), isLock);
                    List<Object[]> paramList = collectInEntry.stream()
                            .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillEntryId,
                                    Collectors.mapping(AutoMatchInfoParam::getAmount, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))))
                            .entrySet().stream().map(item -> new Object[]{item.getValue(), item.getKey()}).collect(Collectors.toList());
                    if (!executeBatchSql(tAutoMatchInfoParamEntry.getKey(), tUpdateSql, paramList)) {
                        return false;
                    }
                }
                List<AutoMatchInfoParam> collectInHead = tAutoMatchInfoParamEntry.getValue().stream()
                        .filter(o -> Long.compare(o.getRecedBillEntryId(), 0L) == 0)
                        .collect(Collectors.toList());
                if (!collectInHead.isEmpty()) {
                    String tUpdateSql = getUpdateSql(collectInHead.get(0), isLock);
                    List<Object[]> paramList = collectInHead.stream()
                            .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId,
                                    Collectors.mapping(AutoMatchInfoParam::getAmount, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))))
                            .entrySet().stream().map(item -> new Object[]{item.getValue(), item.getKey()}).collect(Collectors.toList());
                    if (!executeBatchSql(tAutoMatchInfoParamEntry.getKey(), tUpdateSql, paramList)) {
                        return false;
                    }
                }
            } else if ("ifm_transhandlebill".equals(tAutoMatchInfoParamEntry.getKey())) {
                // Transfer-handle bills are only locked at head level; params carrying a non-zero
                // entry id are not locked here.
                List<AutoMatchInfoParam> collectInHead = tAutoMatchInfoParamEntry.getValue().stream()
                        .filter(o -> Long.compare(o.getRecedBillEntryId(), 0L) == 0)
                        .collect(Collectors.toList());
                if (!collectInHead.isEmpty()) {
                    String tUpdateSql = getUpdateSql(collectInHead.get(0), isLock);
                    List<Object[]> paramList = collectInHead.stream()
                            .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId,
                                    Collectors.mapping(AutoMatchInfoParam::getAmount, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))))
                            .entrySet().stream().map(item -> new Object[]{item.getValue(), item.getKey()}).collect(Collectors.toList());
                    if (!executeBatchSql(tAutoMatchInfoParamEntry.getKey(), tUpdateSql, paramList)) {
                        return false;
                    }
                }
            }
        }
        // Reached when every batch changed all of its rows, or when no listed type was present.
        return true;
    }

    /**
     * Runs one JDBC batch on the route of the given entity; the check that follows turns any no-op
     * row into a failed lock or release.
     */
    private static boolean executeBatchSql(String entityName, String tUpdateSql, List<Object[]> paramList) {
        int[] updateInfos = DB.executeBatch(DBRoute.of(EntityMetadataCache.getDataEntityType(entityName).getDBRouteKey()), tUpdateSql, paramList);
        // Success means the batch returned one result per parameter row and every row changed,
        // so a row whose where-clause matched nothing (locked by another operation) fails the lock.
        return updateInfos.length == paramList.size() && Arrays.stream(updateInfos).allMatch(count -> count > 0);
    }


    /**
     * Picks the reserve or release statement for one bill side. Reserve writes the amount and sets
     * the pre-flag to '1' only where the pre-amount is 0, the pre-flag is '0' and the match flag
     * is '0' or '2'; release writes 0 back only where the pre-amount equals the given amount and
     * the pre-flag is '1'. Returns null for any bill type not handled here.
     */
    private static String getUpdateSql(AutoMatchInfoParam autoMatchInfoParam, boolean isLock) {
        String updateSql = null;
        // Synonym payment bill types are mapped first, so they share the cas_paybill statements.
        switch (getRecedBillType(autoMatchInfoParam.getRecedBillType())) {
            // Payment bills: a bei_intelpay source uses the pay pre-amount column, any other
            // source uses the receive pre-amount column, both keyed by fid.
            case "cas_paybill":
                if (isLock) {
                    if ("bei_intelpay".equals(autoMatchInfoParam.getSourceEntity())) {
                        updateSql = "UPDATE T_CAS_PaymentBill_e set fpreamountpay=?," +
                                "fispreflag='1' where fpreamountpay=0 and fmatchflag in ('0','2') " +
                                "and fispreflag='0' and fid=?";
                    } else {
                        updateSql = "UPDATE T_CAS_PaymentBill_e set fpreamountrec=?," +
                                "fispreflag='1' where fpreamountrec=0 and fmatchflag in ('0','2') " +
                                "and fispreflag='0' and fid=?";
                    }
                } else {
                    if ("bei_intelpay".equals(autoMatchInfoParam.getSourceEntity())) {
                        updateSql = "UPDATE T_CAS_PaymentBill_e set fpreamountpay=0,fispreflag='0' where " +
                                "fpreamountpay=? and fispreflag='1' and fid=?";
                    } else {
                        updateSql = "UPDATE T_CAS_PaymentBill_e set fpreamountrec=0,fispreflag='0' where " +
                                "fpreamountrec=? and fispreflag='1' and fid=?";
                    }
                }
                break;
            case "cas_recbill":
                if (isLock) {
                    if ("bei_intelpay".equals(autoMatchInfoParam.getSourceEntity())) {
                        updateSql = "UPDATE t_cas_receivingbill_e set fpreamountpay=?," +
                                "fispreflag='1' where fpreamountpay=0 and fmatchflag in ('0','2') " +
                                "and fispreflag='0' and fid=?";
                    } else {
                        updateSql = "UPDATE t_cas_receivingbill_e set fpreamountrec=?," +
                                "fispreflag='1' where fpreamountrec=0 and fmatchflag in ('0','2')" +
                                " and fispreflag='0' and fid=?";
                    }
                } else {
                    if ("bei_intelpay".equals(autoMatchInfoParam.getSourceEntity())) {
                        updateSql = "UPDATE t_cas_receivingbill_e set fpreamountpay=0," +
                                "fispreflag='0' where fpreamountpay=? and fispreflag='1' and fid=?";
                    } else {
                        updateSql = "UPDATE t_cas_receivingbill_e set fpreamountrec=0," +
                                "fispreflag='0' where fpreamountrec=? and fispreflag='1' and fid=?";
                    }
                }
                break;
            // Agent-pay bills: a non-zero entry id targets the entry table keyed by fentryid,
            // otherwise the head table keyed by fid.
            case "cas_agentpaybill":
                if (isLock) {
                    if (autoMatchInfoParam.getRecedBillEntryId() != 0) {
                        updateSql = "UPDATE t_cas_agentpaybillentry_e set fentrypreamount=?," +
                                "fentryispreflag='1' where fentrypreamount=0 and fentrymatchflag in ('0','2') " +
                                "and fentryispreflag='0' and fentryid=?";
                    } else {
                        updateSql = "UPDATE t_cas_agentpaybill_e set fpreamount=?," +
                                "fispreflag='1' where fpreamount=0 and fmatchflag in ('0','2') " +
                                "and fispreflag='0' and fid=?";
                    }

                } else {
                    if (autoMatchInfoParam.getRecedBillEntryId() != 0) {
                        updateSql = "UPDATE t_cas_agentpaybillentry_e set fentrypreamount=0," +
                                "fentryispreflag='0' where fentrypreamount=? and fentryispreflag='1' and fentryid=?";
                    } else {
                        updateSql = "UPDATE t_cas_agentpaybill_e set fpreamount=0," +
                                "fispreflag='0' where fpreamount=? and fispreflag='1' and fid=?";
                    }
                }
                break;
            // Exchange bills: the trace type chooses the buy, sell or fee column set.
            case "cas_exchangebill":
                if (isLock) {
                    if ("buy".equals(autoMatchInfoParam.getTraceType())) {
                        updateSql = "UPDATE t_cas_exchangebill set fbuypreamount=?," +
                                "fbuyispreflag='1' where fbuypreamount=0 and fbuymatchflag in ('0','2') " +
                                "and fbuyispreflag='0' and fid=?";
                    } else if ("sell".equals(autoMatchInfoParam.getTraceType())) {
                        updateSql = "UPDATE t_cas_exchangebill set fsellpreamount=?," +
                                "fsellispreflag='1' where fsellpreamount=0 and fsellmatchflag in ('0','2') " +
                                "and fsellispreflag='0' and fid=?";
                    } else if ("fee".equals(autoMatchInfoParam.getTraceType())) {
                        updateSql = "UPDATE t_cas_exchangebill set ffeepreamount=?," +
                                "ffeeispreflag='1' where ffeepreamount=0 and ffeematchflag in ('0','2') " +
                                "and ffeeispreflag='0' and fid=?";
                    }
                } else {
                    if ("buy".equals(autoMatchInfoParam.getTraceType())) {
                        updateSql = "UPDATE t_cas_exchangebill set fbuypreamount=0,fbuyispreflag='0' " +
                                "where fbuypreamount=? and fbuyispreflag='1' and fid=?";
                    } else if ("sell".equals(autoMatchInfoParam.getTraceType())) {
                        updateSql = "UPDATE t_cas_exchangebill set fsellpreamount=0,fsellispreflag='0' " +
                                "where fsellpreamount=? and fsellispreflag='1' and fid=?";
                    } else if ("fee".equals(autoMatchInfoParam.getTraceType())) {
                        updateSql = "UPDATE t_cas_exchangebill set ffeepreamount=0,ffeeispreflag='0' " +
                                "where ffeepreamount=? and ffeeispreflag='1' and fid=?";
                    }
                }

                break;
            // Transfer-up bills: entry table when an entry id is given, head table otherwise.
            case "fca_transupbill":
                if (isLock) {
                    if (autoMatchInfoParam.getRecedBillEntryId() != 0) {
                        updateSql = "UPDATE t_fca_transupbill_entry set fentrypreamount=?," +
                                "fentryispreflag='1' where fentrypreamount=0 and fentrymatchflag in ('0','2') " +
                                "and fentryispreflag='0' and fentryid=?";
                    } else {
                        updateSql = "UPDATE t_fca_transupbill set fpreamount=?," +
                                "fispreflag='1' where fpreamount=0 and fmatchflag in ('0','2') and fispreflag='0' " +
                                "and fid=?";
                    }

                } else {
                    if (autoMatchInfoParam.getRecedBillEntryId() != 0) {
                        updateSql = "UPDATE t_fca_transupbill_entry set fentrypreamount=0," +
                                "fentryispreflag='0' where fentrypreamount=? and fentryispreflag='1' and fentryid=?";
                    } else {
                        updateSql = "UPDATE t_fca_transupbill set fpreamount=0,fispreflag='0' " +
                                "where fpreamount=? and fispreflag='1' and fid=?";
                    }
                }
                break;
            case "fca_transdownbill":
                if (isLock) {
                    if (autoMatchInfoParam.getRecedBillEntryId() != 0) {
                        updateSql = "UPDATE t_fca_transdownbill_entry set fentrypreamount=?," +
                                "fentryispreflag='1' where fentrypreamount=0 and fentrymatchflag in ('0','2') " +
                                "and fentryispreflag='0' and fentryid=?";
                    } else {
                        updateSql = "UPDATE t_fca_transdownbill set fpreamount=?," +
                                "fispreflag='1' where fpreamount=0 and fmatchflag in ('0','2') and fispreflag='0' " +
                                "and fid=?";
                    }

                } else {
                    if (autoMatchInfoParam.getRecedBillEntryId() != 0) {
                        updateSql = "UPDATE t_fca_transdownbill_entry set fentrypreamount=0," +
                                "fentryispreflag='0' where fentrypreamount=? and fentryispreflag='1' and fentryid=?";
                    } else {
                        updateSql = "UPDATE t_fca_transdownbill set fpreamount=0,fispreflag='0' " +
                                "where fpreamount=? and fispreflag='1' and fid=?";
                    }
                }
                break;
            // Transfer-handle bills only have a head-level statement.
            case "ifm_transhandlebill":
                if (isLock) {
                    updateSql = "UPDATE t_ifm_transhandle_e set fpreamountpay=?," +
                            "fispreflag='1' where fpreamountpay=0 and fmatchflag in ('0','2') " +
                            "and fispreflag='0' and fid=?";
                } else {
                    updateSql = "UPDATE t_ifm_transhandle_e set fpreamountpay=0," +
                            "fispreflag='0' where fpreamountpay=? and fispreflag='1' and fid=?";
                }
                break;
            // Unknown types return null.
            default:
                break;
        }
        return updateSql;
    }

    /**
     * Returns source-entity or part keys mapped to their field names; only cas_paybill,
     * cas_recbill, cas_agentpaybill and cas_exchangebill produce entries, other types give an
     * empty map.
     */
    private static Map<String, Map<String, String>> getBillFieldMap(String billtype) {
        Map<String, Map<String, String>> result = new HashMap<>(2);
        switch (billtype) {
            case "cas_paybill":
                result.putAll(getFieldMap("bei_intelpay", "preamountpay", "ispreflagpay", "matchflag"));
                result.putAll(getFieldMap("bei_intelrec", "preamountrec", "ispreflagrec", "matchflag"));
                break;
            case "cas_recbill":
                result.putAll(getFieldMap("bei_intelrec", "preamountrec", "ispreflagrec", "matchflag"));
                result.putAll(getFieldMap("bei_intelpay", "preamountpay", "ispreflagpay", "matchflag"));
                break;
            case "cas_agentpaybill":
                // Agent-pay keys are the parts "entry" and "head" rather than source entities.
                result.putAll(getFieldMap("entry", "entrypreamount", "entryispreflag", "entrymatchflag"));
                result.putAll(getFieldMap("head", "preamount", "ispreflag", "matchflag"));
                break;
            case "cas_exchangebill":
                // Exchange keys are the three trace types.
                result.putAll(getFieldMap("buy", "buypreamount", "buyispreflag", "buymatchflag"));
                result.putAll(getFieldMap("sell", "sellpreamount", "sellispreflag", "sellmatchflag"));
                result.putAll(getFieldMap("fee", "feepreamount", "feeispreflag", "feematchflag"));
                break;
            default:
                break;
        }
        return result;

    }

    /**
     * Wraps the three field names in a one-entry map keyed by the part name.
     */
    private static Map<String, Map<String, String>> getFieldMap(String headProp,
                                                                String preMatchAmountProp,
                                                                String isPreFlagProp,
                                                                String matchFlagProp) {
        Map<String, String> fieldMap = new HashMap<>(3);
        // Blank or null field names are left out, so the inner map may hold fewer than three
        // entries.
        if (preMatchAmountProp != null && preMatchAmountProp.trim().length() > 0) {
            fieldMap.put(PRE_MATCH_AMT, preMatchAmountProp);
        }
        if (isPreFlagProp != null && isPreFlagProp.trim().length() > 0) {
            fieldMap.put(IS_PRE_FLAG, isPreFlagProp);
        }
        if (matchFlagProp != null && matchFlagProp.trim().length() > 0) {
            fieldMap.put(MATCH_FLAG, matchFlagProp);
        }
        Map<String, Map<String, String>> resultMap = new HashMap<>(1);
        // A null part name becomes the empty-string key.
        resultMap.put(headProp != null ? headProp.trim() : "", fieldMap);
        return resultMap;

    }

    /**
     * 更新交易明细
     *
     * @param param 参数
     */
    public static void updateTransDetails(Object param) {

        // Decodes the CommonParam sent by excute and marks each matched transaction detail as
        // accounted: sets receive way and rule name, flags it for automatic receive/pay when its
        // bill qualifies, copies the bank-check flag for BEIPAY matches, and appends one
        // receded-bill entry per param. All details are saved in one call at the end.
        CommonParam tComParam = AutoMatchServiceHelper.getCommonParam(param);
        List<AutoMatchInfoParam> tAutoMatchInfoParamList = AutoMatchServiceHelper.getAutoMatchInfoList(tComParam);
        String receredway = tComParam.getString(RECEREDWAY);
        // Unchecked cast; the value is whatever excute stored under this key.
        Set<Object> autoRecPayBizBillIdSet = (Set<Object>) tComParam.get(AUTORECPAYBIZBILLID);
        // Only audited payment and receipt bills whose ids are in the set end up in this map.
        Map<String, List<Long>> tAutoRecPayMap = getAutoRecPayMap(autoRecPayBizBillIdSet, tAutoMatchInfoParamList);
        Map<Object, String> tRuleNameMap = getRuleNameMap(tComParam);
        // Groups params by detail id; a detail matched to several bills gets one entry per bill.
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        // Details are loaded by the grouped ids; ids that no longer exist are simply absent from
        // the array.
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet()
                .toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        for (DynamicObject detail : transDetails) {
            // The rule name is looked up by the detail's id; a detail without an entry gets null.
            updateTransDetail(true, detail, receredway, tRuleNameMap.get(detail.getLong("id")));
            tAutoMatchInfoParamMap.get(detail.getLong("id"))
                    .forEach(item -> {
                                // The map is keyed by the raw bill type, the same key the params
                                // carry.
                                if (tAutoRecPayMap.containsKey(item.getRecedBillType())
                                        && tAutoRecPayMap.get(item.getRecedBillType())
                                        .contains(item.getRecedBillId())) {
                                    detail.set("autorecorpay", "1");
                                }

                                // Only BEIPAY matches copy the param's bank-check flag onto the
                                // detail.
                                if (ReceredWayEnum.BEIPAY.getValue().equals(receredway)) {
                                    detail.set("bankcheckflag", item.getBankCheckFlag());
                                }
                                // One receded-bill entry is appended per param, carrying type,
                                // number, ids, trace type and amount.
                                AutoMatchHelper.setRecedBillEntry(detail, item.getRecedBillType(), item.getRecedBillNumber(), item.getRecedBillId(),
                                        item.getRecedBillEntryId(), item.getTraceType(), item.getAmount());
                            }
                    );
        }
        // One save for all details, after every param has been applied.
        SaveServiceHelper.save(transDetails);
    }

    /**
     * Returns, per raw payment or receipt bill type, the ids from the set that are audited in the
     * database. A null set gives an empty map.
     */
    private static Map<String, List<Long>> getAutoRecPayMap(Set<Object> autoRecPayBizBillIdSet, List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        Map<String, List<Long>> tAutoRecPayMap = new HashMap<>(2);
        if (autoRecPayBizBillIdSet != null) {
            // Only params whose bill id is in the auto receive/pay set are considered, grouped by
            // raw type.
            Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream()
                    .filter(o1 -> autoRecPayBizBillIdSet.contains(o1.getRecedBillId()))
                    .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType,
                            Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
            for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
                // Other bill types are skipped; only payment and receipt bills are queried.
                String key = getRecedBillType(tRecedBillsEntry.getKey());
                if (!Arrays.asList("cas_paybill", "cas_recbill")
                        .contains(key)) {
                    continue;
                }
                // Queries the mapped entity, so synonym types read cas_paybill, while the result
                // is stored under the raw type.
                DynamicObjectCollection tRecedBills = QueryServiceHelper.query(key,
                        "id", new QFilter("id", "in", tRecedBillsEntry.getValue())
                                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                                .toArray());
                // A type whose bills are all unaudited still gets an entry, with an empty list.
                tAutoRecPayMap.put(tRecedBillsEntry.getKey(), tRecedBills.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toList()));
            }
        }
        return tAutoRecPayMap;
    }

    /**
     * In-memory variant over bills already loaded: true keeps audited bills, false keeps bills in
     * paid status, in both cases only ids present in the set. Types with no remaining ids are left
     * out of the result.
     */
    private static Map<String, List<Long>> getAutoRecPayMap(Set<Object> autoRecPayBizBillIdSet,
                                                            Map<String, Map<Long, DynamicObject>> tRecedBillsMap, Boolean isAutoRecPay) {
        Map<String, List<Long>> tAutoRecPayMap = new HashMap<>(2);
        if (autoRecPayBizBillIdSet != null) {
            tRecedBillsMap.entrySet().forEach(tRecedBillsEntry -> {
                if (Arrays.asList("cas_paybill", "cas_recbill")
                        .contains(getRecedBillType(tRecedBillsEntry.getKey()))) {
                    List<Long> billIds;
                    // Used after matching, to pick audited bills that should now be received or
                    // paid.
                    if (isAutoRecPay) {
                        billIds = tRecedBillsEntry.getValue().entrySet().stream()
                                .filter(o1 -> autoRecPayBizBillIdSet.contains(o1.getKey())
                                        && BillStatusEnum.AUDIT.getValue().equals(o1.getValue().getString("billstatus")))
                                .map(o1 -> o1.getKey()).collect(Collectors.toList());
                    } else {
                        // Used after cancelling, to pick paid bills whose payment should be
                        // cancelled.
                        billIds = tRecedBillsEntry.getValue().entrySet().stream()
                                .filter(o1 -> autoRecPayBizBillIdSet.contains(o1.getKey())
                                        && BillStatusEnum.PAY.getValue().equals(o1.getValue().getString("billstatus")))
                                .map(o1 -> o1.getKey()).collect(Collectors.toList());
                    }

                    // Empty lists are not added, so callers only register listeners for types with
                    // work to do.
                    if (billIds.size() > 0) {
                        tAutoRecPayMap.put(tRecedBillsEntry.getKey(), billIds);
                    }
                }
            });
        }
        return tAutoRecPayMap;
    }

    /**
     * Copies the rule-name map out of the CommonParam; a missing value, the string "null", or a
     * failed cast leaves the map empty.
     */
    private static Map<Object, String> getRuleNameMap(CommonParam tComParam) {
        Map<Object, String> tRuleNameMap = new HashMap<>(0);
        try {
            Object rulename = tComParam.get(AutoMatchServiceHelper.RULENAME);
            // The string "null" is treated the same as a missing value.
            if (!"null".equals(rulename) && rulename != null) {
                tRuleNameMap.putAll((Map<Long, String>) rulename);
            }
        } catch (Exception e) {
            // A cast failure is logged and the empty map is returned.
            logger.error("获取getRuleNameMap：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return tRuleNameMap;
    }


    /**
     * 撤销交易明细
     *
     * @param param 参数
     */
    public static void cancelTransDetails(Object param) {
        // Resets every detail in the param list to pending and saves it. For details that were
        // merged by hand, every other detail linked to the same bill numbers is reset too, and
        // RecPayRuleHelper is called for both groups after saving.
        CommonParam tComParam = AutoMatchServiceHelper.getCommonParam(param);
        List<AutoMatchInfoParam> tAutoMatchInfoParamList = AutoMatchServiceHelper.getAutoMatchInfoList(tComParam);
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet()
                .toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        // Bill numbers are collected before the reset loop, because updateTransDetail clears
        // recedbillnumber and deletes the receded-bill entries.
        List<String> recedbillnumberSet = AutoMatchHelper.getRecedBillNumber(Arrays.stream(transDetails)
                .filter(dataEntity -> ReceredWayEnum.HANDMERGE.getValue().equals(dataEntity.getString("receredway")))
                .toArray(DynamicObject[]::new));
        // Each detail is reset using its own stored receive way, so the way-specific resets in
        // updateTransDetail still apply.
        for (DynamicObject detail : transDetails) {
            updateTransDetail(false, detail, detail.getString("receredway"), null);
        }
        // 手工合并的流水：一并撤销关联同一业务单据的其他流水
        if (BeiHelper.isNotEmpty(recedbillnumberSet) && recedbillnumberSet.size() > 0) {
            logger.info("beginOperationTransaction save  start1");
            // Excludes details already handled in this call so they are not loaded and reset
            // twice.
            QFilter idQf = new QFilter("id", "not in", tAutoMatchInfoParamMap.keySet());
            // Loads only the fields updateTransDetail and the save need, plus the match fields
            // from AutoMatchHelper.
            DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas",
                    "id,recedbilltype,recedbillnumber," +
                            "receredtype,isreced,receredway,ishandlink,autorecorpay,rulename,smartmatch,iskdretflag," +
                            AutoMatchHelper.getMatchFieldStringKeys(),
                    new QFilter[]{new QFilter("recedbillentry.e_recedbillnumber", "in", recedbillnumberSet), idQf});
            // The linked details are saved on their own, before the main batch.
            if (details.length > 0) {
                for (DynamicObject detail : details) {
                    updateTransDetail(false, detail, detail.getString("receredway"), null);
                }
                SaveServiceHelper.save(details);
                RecPayRuleHelper.asynRecPayRuleWriteByDetailAndType(Arrays.asList(details));
            }
            logger.info("beginOperationTransaction save  end1");
        }
        // The main details are saved last.
        SaveServiceHelper.save(transDetails);
        RecPayRuleHelper.asynRecPayRuleWriteByDetailAndType(Arrays.asList(transDetails));
        logger.info("beginOperationTransaction asynRecPayRuleWriteByDetailAndType  end");
    }


    /**
     * Runs the same-name transfer cancel for the filtered details, split by source entity:
     * bei_intelpay details against cas_paybill and bei_intelrec details against cas_recbill.
     * Details with any other source entity are ignored.
     */
    private static void dealCancleRuleSameNameTrans(List<AutoMatchInfoParam> tAutoMatchInfoParamList,
                                                    List<DynamicObject> receredWayCollect) {
        // Maps each source entity to the set of detail ids it appears with.
        Map<String, Set<Long>> tSourceEntityMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getSourceEntity,
                        Collectors.mapping(AutoMatchInfoParam::getTransDetailId, Collectors.toSet())));
        for (Map.Entry<String, Set<Long>> tSourceEntityEntry : tSourceEntityMap.entrySet()) {

            // Keeps only details that are both in the filtered list and tied to this source
            // entity.
            List<DynamicObject> collect = receredWayCollect.stream().filter(o ->
                    tSourceEntityEntry.getValue().contains(o.getLong("id")))
                    .collect(Collectors.toList());
            // Nothing to cancel for this source entity.
            if (collect.size() < 1) continue;

            if ("bei_intelpay".equals(tSourceEntityEntry.getKey())) {
                // 对付款流水取消同名转账，异常只记录日志
                try {
                    logger.info("beginOperationTransaction dealCancleRuleSameNameTrans start");
                    DealTheSameNameTransHelper.dealCancleRuleSameNameTrans(collect, "cas_paybill");
                    logger.info("beginOperationTransaction dealCancleRuleSameNameTrans end");
                } catch (Exception ex) {
                    logger.error("同名转账异常" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                }


            } else if ("bei_intelrec".equals(tSourceEntityEntry.getKey())) {
                // 对收款流水取消同名转账，异常只记录日志
                try {
                    logger.info("beginOperationTransaction dealCancleRuleSameNameTrans start");
                    DealTheSameNameTransHelper.dealCancleRuleSameNameTrans(collect, "cas_recbill");
                    logger.info("beginOperationTransaction dealCancleRuleSameNameTrans end");
                } catch (Exception ex) {
                    logger.error("同名转账异常" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                }
            }


        }
    }


    /**
     * Sets or clears a detail's match state in memory only; callers save it. Executing marks it
     * accounted with the given way and rule name, cancelling returns it to pending and deletes its
     * receded-bill entries. The way-specific step afterwards sets ishandlink for hand matches, the
     * smart-match status for auto matches and the return flag for BEIPAY.
     */
    private static void updateTransDetail(boolean isDoExecute, DynamicObject detail, String receredway, String rulename) {
        if (isDoExecute) {
            detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
            detail.set("receredway", receredway);
            detail.set("rulename", rulename);
        } else {
            // Checked before ishandlink is cleared below: a hand-linked detail keeps its isreced
            // value, others have it cleared.
            if (!detail.getBoolean("ishandlink")) {
                detail.set("isreced", false);
            }
            // Every cancel clears the way, bill number and rule name and resets autorecorpay to
            // "0", whatever the previous way.
            detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
            detail.set("ishandlink", false);
            detail.set("receredway", null);
            detail.set("recedbillnumber", null);
            detail.set("rulename", null);
            detail.set("autorecorpay", "0");
            // Entry deletion is delegated to AutoMatchHelper.
            AutoMatchHelper.deleteRecedBillEntry(detail);
        }

        // The way passed in decides this step, not the value just written to the detail.
        if (ReceredWayEnum.HANDMATCH.getValue().equals(receredway)) {
            if (isDoExecute) {
                detail.set("ishandlink", true);
            }
        } else if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
            // Auto matches flip the smart-match status both ways, so a cancel marks the detail as
            // not smart-matched.
            if (isDoExecute) {
                detail.set("smartmatch", MatchStatusEnum.SMARTMATCH.getValue());
            } else {
                detail.set("smartmatch", MatchStatusEnum.UNSMARTMATCH.getValue());
            }
        } else if (ReceredWayEnum.BEIPAY.getValue().equals(receredway)) {
            // BEIPAY only sets the return flag on execute; cancel leaves it unchanged.
            if (isDoExecute) {
                detail.set("iskdretflag", "1");
            }
        }
    }

    /**
     * Writes the match onto the business bills: loads every bill named in the params, applies each
     * param's amount, bank-check flag and trade date, saves the bills per type, records the
     * detail–bill relations, and registers a commit listener that runs automatic receive or pay on
     * audited bills in the given set.
     */
    public static void updateRecedBills(List<AutoMatchInfoParam> tAutoMatchInfoParamList, String receredway,
                                        Set<Object> autoRecPayBizBillIdSet) {

        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        // The loaded details are kept by id, although the per-bill updates below only read the
        // params.
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap
                .keySet().toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        Map<Long, DynamicObject> transDetailsMap = Arrays.stream(transDetails)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // Bill ids grouped by raw type; each group is loaded from the mapped entity but stored
        // under the raw key, which is how params look their bills up later.
        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType,
                        Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
        Map<String, Map<Long, DynamicObject>> tRecedBillsMap = new HashMap<>(tRecedBillsIdMap.size());
        for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
            String key = getRecedBillType(tRecedBillsEntry.getKey());
            DynamicObject[] tRecedBills = BusinessDataServiceHelper.load(tRecedBillsEntry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(key));
            tRecedBillsMap.put(tRecedBillsEntry.getKey(), Arrays.stream(tRecedBills)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }

        // Params are walked detail by detail, then by bill type within each detail.
        for (Map.Entry<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamEntry : tAutoMatchInfoParamMap.entrySet()) {

            DynamicObject transDetail = transDetailsMap.get(tAutoMatchInfoParamEntry.getKey());
            // Splitting by type lets the metadata checks below run once per type instead of once
            // per param.
            Map<String, List<AutoMatchInfoParam>> tRecedBillTypeMap = tAutoMatchInfoParamEntry.getValue().stream()
                    .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
            for (Map.Entry<String, List<AutoMatchInfoParam>> tRecedBillTypeEntry : tRecedBillTypeMap.entrySet()) {
                Map<Long, DynamicObject> tRecedBillsFromDBMap = tRecedBillsMap.get(tRecedBillTypeEntry.getKey());
                boolean isExchangeBill = "cas_exchangebill".equals(tRecedBillTypeEntry.getKey());
                // A type counts as carrying a bank-check flag when its metadata has a
                // bankcheckflag or bankcheckflag_tag property.
                boolean haveBankcheckflag = EntityMetadataCache.getDataEntityType(getRecedBillType(tRecedBillTypeEntry.getKey())).getProperties().stream()
                        .anyMatch(o1 -> "bankcheckflag".equals(o1.getName())
                                || "bankcheckflag_tag".equals(o1.getName()));
                // TMC bill types are always treated as carrying a flag.
                if (mTmcDb.contains(tRecedBillTypeEntry.getKey())) {
                    haveBankcheckflag = true;
                }
                // Non-empty only for transfer-up, transfer-down and agent-pay bills, which receive
                // entry-level updates.
                Map<String, String> tBillField = getBillField(tRecedBillTypeEntry.getKey());
                for (AutoMatchInfoParam tAutoMatchInfoParam : tRecedBillTypeEntry.getValue()) {
                    // The bill is found by id within the map loaded for this raw type.
                    DynamicObject tRecedBill = tRecedBillsFromDBMap.get(tAutoMatchInfoParam.getRecedBillId());
                    // Exchange bills are updated per trace type, and their flag and trade date are
                    // handled by updataExchangeBill.
                    if (isExchangeBill) {
                        MatchAmountDealHelper.matchExchangeBill(tRecedBill, tAutoMatchInfoParam.getTraceType(), tAutoMatchInfoParam.getAmount());
                        updataExchangeBill(tRecedBill, tAutoMatchInfoParam.getTraceType(), tAutoMatchInfoParam.getBankCheckFlag(),
                                tAutoMatchInfoParam.getBizDate());
                    } else {
                        // Entry-level path: the type has an entry collection and the param names a
                        // specific entry.
                        if (tBillField.containsKey(tRecedBillTypeEntry.getKey()) && tAutoMatchInfoParam.getRecedBillEntryId() != 0) {
                            DynamicObject tRecedBillEntry = tRecedBill.getDynamicObjectCollection(tBillField.get(tRecedBillTypeEntry.getKey()))
                                    .stream()
                                    .filter(item -> item.getLong("id") == tAutoMatchInfoParam.getRecedBillEntryId())
                                    .findFirst().orElse(null);
                            // A param pointing to an entry that no longer exists is logged and
                            // skipped, so its amount is not applied.
                            if (tRecedBillEntry == null) {
                                logger.error("单据编号：" + tRecedBill.getString("billno") + "，不存在ID为“" +
                                        tAutoMatchInfoParam.getRecedBillEntryId() + "”的分录，该数据将会被舍弃！");
                                continue;
                            }
                            // Two amount updates: one keyed by the pay/rec business type of the
                            // source entity, one keyed by the bill type with the entry id.
                            MatchAmountDealHelper.matchManyToOne(tRecedBill, getBunessType(tAutoMatchInfoParam.getSourceEntity()),
                                    tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillType());
                            MatchAmountDealHelper.matchManyToOne(tRecedBill, tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getAmount(),
                                    tAutoMatchInfoParam.getRecedBillEntryId());
                            if (haveBankcheckflag) {
                                // Two-step lookup: type to collection name, then collection name
                                // to flag field. Example: fca_transupbill gives "entrys", which
                                // gives "bankcheckflag"; cas_agentpaybill gives "entry", then
                                // "e_bankcheckflag".
                                String bankcheckflag = tBillField.get(tBillField.get(tRecedBillTypeEntry.getKey()));
                                if (Arrays.asList("fca_transupbill", "fca_transdownbill")
                                        .contains(tRecedBillTypeEntry.getKey())) {
                                    // Merges the param's flags into the entry's list, dropping
                                    // repeats and capping at 50 characters.
                                    tRecedBillEntry.set(bankcheckflag, getbankcheckBill(tRecedBillEntry.getString(bankcheckflag),
                                            tAutoMatchInfoParam.getBankCheckFlag(), 50));
                                }
                                // Agent-pay entries get the same merge, then their pay time and
                                // the bill's trade date are brought up to date.
                                if ("cas_agentpaybill".equals(tRecedBillTypeEntry.getKey())) {
                                    tRecedBillEntry.set(bankcheckflag, getbankcheckBill(tRecedBillEntry.getString(bankcheckflag),
                                            tAutoMatchInfoParam.getBankCheckFlag(), 50));
                                    updateAgentPayBill(tRecedBill, tRecedBillEntry, tAutoMatchInfoParam.getBizDate());
                                }
                            }

                            // With entry-level data only auto matches change anything: they set
                            // the match result on the bill and on the entry.
                            updateRecedBillWithReceredWay(tRecedBillTypeEntry.getKey(), tRecedBill, tRecedBillEntry, receredway, true);

                        } else {
                            // Head-level path: the same two amount updates, with the entry id
                            // being 0 or the type having no entry collection.
                            MatchAmountDealHelper.matchManyToOne(tRecedBill, getBunessType(tAutoMatchInfoParam.getSourceEntity()),
                                    tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillType());
                            MatchAmountDealHelper.matchManyToOne(tRecedBill, tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getAmount(),
                                    tAutoMatchInfoParam.getRecedBillEntryId());
                            if (haveBankcheckflag) {
                                // Transfer-handle bills keep their flag in beibankcheckflag,
                                // capped at 1024 characters.
                                if ("ifm_transhandlebill".equals(tRecedBillTypeEntry.getKey())) {
                                    String bankcheckBill = tRecedBill.getString("beibankcheckflag");
                                    tRecedBill.set("beibankcheckflag", getbankcheckBill(bankcheckBill,
                                            tAutoMatchInfoParam.getBankCheckFlag(), 1024));

                                } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o1 -> "bankcheckflag_tag".equals(o1.getName()))) {
                                    // Both fields are merged from the tag's value as it was before
                                    // this param; the tag has no cap and bankcheckflag is capped
                                    // at 255 characters.
                                    String bankcheckBill = tRecedBill.getString("bankcheckflag_tag");
                                    tRecedBill.set("bankcheckflag_tag", getbankcheckBill(bankcheckBill,
                                            tAutoMatchInfoParam.getBankCheckFlag(), 0));
                                    tRecedBill.set("bankcheckflag", getbankcheckBill(bankcheckBill,
                                            tAutoMatchInfoParam.getBankCheckFlag(), 255));

                                } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o1 -> "bankcheckflag".equals(o1.getName()))) {
                                    // Bills with only bankcheckflag merge into that field, capped
                                    // at 255.
                                    String bankcheckBill = tRecedBill.getString("bankcheckflag");
                                    tRecedBill.set("bankcheckflag", getbankcheckBill(bankcheckBill,
                                            tAutoMatchInfoParam.getBankCheckFlag(), 255));
                                }

                                // The trade date only moves forward: a later date already on the
                                // bill is kept.
                                Date traceDate = tAutoMatchInfoParam.getBizDate();
                                // Agent-pay bills without an entry id fill the pay time of every
                                // entry still empty.
                                if ("cas_agentpaybill".equals(tRecedBillTypeEntry.getKey())) {
                                    updateAgentPayBill(tRecedBill, null, traceDate);
                                } else {
                                    // Only entities that have an acttradedate property are
                                    // touched.
                                    String filedName = "acttradedate";
                                    if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o1 -> filedName.equals(o1.getName()))) {
                                        Date exchangedate = tRecedBill.getDate(filedName);
                                        // Example: the bill already holds day 10 and the param's
                                        // biz date is day 8, so day 10 is kept.
                                        if (exchangedate != null && exchangedate.compareTo(traceDate) > 0) {
                                            traceDate = exchangedate;
                                        }
                                        tRecedBill.set(filedName, traceDate);
                                    }
                                }
                            }
                            // Head-level update of the match result; for transfer bills without an
                            // entry this changes nothing.
                            updateRecedBillWithReceredWay(tRecedBillTypeEntry.getKey(), tRecedBill, null, receredway, true);
                        }
                    }
                }
            }
        }

        // One save per bill type, after all params have been applied in memory.
        for (Map.Entry<String, Map<Long, DynamicObject>> tRecedBillsEntry : tRecedBillsMap.entrySet()) {
            SaveServiceHelper.save(tRecedBillsEntry.getValue().values().toArray(new DynamicObject[0]));
        }

        // Relations are written after the bills are saved.
        saveBotpRelation(tAutoMatchInfoParamList);

        // true selects audited bills in the set, which are then received or paid automatically.
        Map<String, List<Long>> tAutoRecPayMap = getAutoRecPayMap(autoRecPayBizBillIdSet, tRecedBillsMap, true);
        // 事务提交后，对已审核的收付款单执行收付款操作
        tAutoRecPayMap.entrySet().forEach(tAutoRecPayEntry -> {

            DynamicObject[] dynamicObjects = tRecedBillsMap.get(tAutoRecPayEntry.getKey()).entrySet().stream()
                    .filter(o1 -> tAutoRecPayEntry.getValue().contains(o1.getKey()))
                    .map(o1 -> o1.getValue())
                    .toArray(DynamicObject[]::new);

            // The operation waits until the outer transaction commits, so it only runs on bills
            // whose match was stored.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    // A new transaction keeps a failure in the pay step from touching the
                    // committed match.
                    TXHandle tx = TX.requiresNew();
                    try {
                        logger.info("匹配,已审核的业务单据auditAutoPayDOList:" + tAutoRecPayEntry.getValue());
                        // Receipt bills run "receivingrec"; every other key, synonyms included,
                        // runs "pay" on cas_paybill.
                        TmcOperateServiceHelper.execOperate("cas_recbill".equals(tAutoRecPayEntry.getKey()) ? "receivingrec" : "pay",
                                "cas_recbill".equals(tAutoRecPayEntry.getKey()) ? tAutoRecPayEntry.getKey() : "cas_paybill",
                                dynamicObjects, OperateOption.create());
                        logger.info("===========匹配,已审核的业务单据,执行自动收付款操作成功");
                    } catch (Exception ex) {
                        logger.error("执行自动收付款操作异常：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                        // The failure is logged and only the new transaction is rolled back.
                        tx.markRollback();
                    } finally {
                        tx.close();
                    }
                }
            });

        });
    }

    /**
     * 批量保存流水与业务单据的botp关系
     *
     * @param tAutoMatchInfoParamList
     */
    private static void saveBotpRelation(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        //需要按照单据类型（库名）分组
        Map<String, Map<String, List<Pair<Long, Long>>>> collect = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(k -> k.getSourceEntity(),
                        /* 匹配信息中存在财资统一付款单的的单据分录类型(recedbillentrytype) 不统一的问题，
                         * 转化一下数据库类型来统一分录类型 。
                         * */
                        Collectors.groupingBy(vk -> getRecedBillType(vk.getRecedBillType()),
                                Collectors.mapping(vv -> Pair.of(vv.getTransDetailId(), vv.getRecedBillId()),
                                        Collectors.toList()))));

        // Each (detail id, bill id) pair is saved in one batch per source entity and mapped bill
        // type, on the TMC route for TMC bill types and the cas route otherwise.
        collect.entrySet().forEach(saveEntry ->
                saveEntry.getValue().entrySet().forEach(
                        item ->
                                CasBotpHelper.batchSaveRelation(
                                        mTmcDb.contains(item.getKey()) ? DBRouteConst.TMC : DBRouteConst.cas,
                                        saveEntry.getKey(),
                                        item.getKey(),
                                        item.getValue())
                ));
    }

    /**
     * 获取单据类型
     * 财资统一收付款单在流水详情关联分录有特别的类型的需要转化
     *
     * @param key
     * @return
     */
    private static String getRecedBillType(String key) {
        // Example: "cas_paybill_cash" returns "cas_paybill", while "cas_recbill" comes back
        // unchanged.
        if (Arrays.asList("cas_paybill_synonym",
                        "cas_paybill_cash", "cas_paybill_spanmainpart")
                .contains(key)) {
            return "cas_paybill";
        }
        return key;
    }

    /**
     * Only auto matches change anything here. For agent-pay bills the head's matchresult, and the
     * entry's e_matchresult when an entry is given, become "1" on match and "0" on cancel; for
     * transfer-up and transfer-down bills only the entry's matchresult is changed, so a null entry
     * leaves them untouched.
     */
    private static void updateRecedBillWithReceredWay(String tRecedBillType,
                                                      DynamicObject tRecedBill, DynamicObject tRecedBillEntry, String receredway, Boolean notCancel) {

        if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
            if ("cas_agentpaybill".equals(tRecedBillType)) {
                if (notCancel) {
                    tRecedBill.set("matchresult", "1");
                } else {
                    tRecedBill.set("matchresult", "0");
                }

                if (tRecedBillEntry != null) {
                    if (notCancel) {
                        tRecedBillEntry.set("e_matchresult", "1");
                    } else {
                        tRecedBillEntry.set("e_matchresult", "0");
                    }
                }
            } else if ("fca_transupbill".equals(tRecedBillType) || "fca_transdownbill".equals(tRecedBillType)) {
                // Transfer bills have no head-level match result to set.
                if (tRecedBillEntry != null) {
                    if (notCancel) {
                        tRecedBillEntry.set("matchresult", "1");
                    } else {
                        tRecedBillEntry.set("matchresult", "0");
                    }
                }
            }
        } else if (ReceredWayEnum.HANDMATCH.getValue().equals(receredway)) {
            if (tRecedBillEntry != null) {
            }
        }


    }

    /**
     * Maps the source entity to the business type passed to the amount helpers; any other entity
     * gives null.
     */
    private static String getBunessType(String tSourceEntity) {
        return "bei_intelpay".equals(tSourceEntity) ? "pay" :
                "bei_intelrec".equals(tSourceEntity) ? "rec" : null;
    }


    /**
     * 撤销对账单据
     *
     * @param tAutoMatchInfoParamList 参数
     */
    public static void cancelRecedBills(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        // Reverses matches on the bills: splits the details into hand-linked and hand-merged
        // groups, clears the match data on the bills of the first group, deletes bills created for
        // the second group, marks the related claim bills as claimed, and registers commit
        // listeners that cancel receive or pay on paid bills.
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        List<Long> transDetailIds = new ArrayList<>(tAutoMatchInfoParamMap.keySet());
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap
                .keySet().toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        Map<Long, DynamicObject> transDetailsMap = Arrays.stream(transDetails)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // Params with bill id 0 are skipped, so they load no bill.
        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream()
                .filter(o1 -> o1.getRecedBillId() != 0)
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType,
                        Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
        Map<String, Map<Long, DynamicObject>> tRecedBillsMap = new HashMap<>(tRecedBillsIdMap.size());
        for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
            String key = getRecedBillType(tRecedBillsEntry.getKey());
            DynamicObject[] tRecedBills = BusinessDataServiceHelper.load(tRecedBillsEntry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(key));
            tRecedBillsMap.put(tRecedBillsEntry.getKey(), Arrays.stream(tRecedBills)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }
        // Hand-link group: hand-linked details, plus details matched automatically or by hand.
        List<Long> tHandLinkDetailList = Arrays.stream(transDetails)
                .filter(o1 -> o1.getBoolean("ishandlink") || MATCHRECEREDWAYLIST.contains(o1.getString("receredway")))
                .map(o1 -> o1.getLong("id")).collect(Collectors.toList());
        // Hand-merge group: not hand-linked and a way outside auto match, hand match and BEIPAY. A
        // detail that is not hand-linked and uses BEIPAY lands in neither group.
        List<Long> tHandMergeDetailList = Arrays.stream(transDetails)
                .filter(o1 -> !o1.getBoolean("ishandlink") &&
                        !RECEREDWAYLIST.contains(o1.getString("receredway")))
                .map(o1 -> o1.getLong("id")).collect(Collectors.toList());
        Set<Object> autoRecPayBizBillIdSet = new HashSet<>();
        // The same-name transfer cancel covers every detail whose way is outside RECEREDWAYLIST,
        // hand-linked or not.
        List<DynamicObject> receredWayCollect = Arrays.asList(transDetails).stream().filter(o1 ->
                !RECEREDWAYLIST.contains(o1.getString("receredway")))
                .collect(Collectors.toList());
        // 只对非匹配、非银企支付方式的流水取消同名转账
        dealCancleRuleSameNameTrans(tAutoMatchInfoParamList, receredWayCollect);
        for (Long tHandLinkDetailid : tHandLinkDetailList) {
            DynamicObject transDetail = transDetailsMap.get(tHandLinkDetailid);
            List<AutoMatchInfoParam> autoMatchInfoParams = tAutoMatchInfoParamMap.get(tHandLinkDetailid);
            // Bills of details flagged for auto receive/pay are collected so their payment can be
            // cancelled after commit.
            if (transDetail.getBoolean("autorecorpay")) {
                autoRecPayBizBillIdSet.addAll(autoMatchInfoParams.stream()
                        .map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet()));
            }
            // Every detail id in this cancel is passed along so match amounts can be reset against
            // the whole set.
            doHandLinkDetail(autoMatchInfoParams, tRecedBillsMap, transDetail, transDetailIds);
        }
        if (!tHandMergeDetailList.isEmpty()) {
            doHandMergeDetail(tHandMergeDetailList, tRecedBillsMap);
            // Only relevant when receipt bills were loaded for this cancel.
            if (tRecedBillsMap.containsKey("cas_recbill")) {
                // Maps detail id to its claim notice number, for details that have one.
                Map<Long, String> collect = transDetailsMap.values().stream()
                        .filter(o1 -> BeiHelper.isNotEmpty(o1.getString("claimnoticebillno")))
                        .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("claimnoticebillno")));
                // Keeps receipt bills generated from a claim bill whose source id is one of these
                // details and whose source number equals that detail's claim notice number.
                Set<String> claimBillnoSet = tRecedBillsMap.get("cas_recbill")
                        .values().stream().filter(o1 -> "cas_claimcenterbill".equals(o1.getString("sourcebilltype")))
                        .filter(o1 -> {
                            Long sourcebillid = o1.getLong("sourcebillid");
                            return collect.containsKey(sourcebillid) && collect.get(sourcebillid).equals(o1.getString("sourcebillnumber"));
                        }
                        ).map(o1 -> o1.getString("sourcebillnumber"))
                        .collect(Collectors.toSet());
                // The claim bills are looked up by bill number and their status set to claimed.
                if (claimBillnoSet.size() > 0) {
                    DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                            "id,claimstatus", new QFilter("billno", "in", claimBillnoSet).toArray());
                    for (DynamicObject claimBill : claimBills) {
                        claimBill.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                    }
                    SaveServiceHelper.save(claimBills);
                }
            }
        }

        // false selects bills already in paid status, whose receive or pay is then cancelled.
        Map<String, List<Long>> tAutoRecPayMap = getAutoRecPayMap(autoRecPayBizBillIdSet, tRecedBillsMap, false);
        // 事务提交后，对已收付款的单据执行取消收付款操作
        tAutoRecPayMap.entrySet().forEach(tAutoRecPayEntry -> {
            DynamicObject[] dynamicObjects = tRecedBillsMap.get(tAutoRecPayEntry.getKey()).entrySet().stream()
                    .filter(o1 -> tAutoRecPayEntry.getValue().contains(o1.getKey()))
                    .map(o1 -> o1.getValue())
                    .toArray(DynamicObject[]::new);
            // Same pattern as on matching: runs after commit in its own transaction, with failures
            // logged and rolled back there.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    TXHandle tx = TX.requiresNew();
                    try {
                        logger.info("匹配,已审核的业务单据auditAutoPayDOList:" + tAutoRecPayEntry.getValue());
                        // Receipt bills run "cancelrec"; all other keys run "cancelpay" on
                        // cas_paybill.
                        TmcOperateServiceHelper.execOperate("cas_recbill".equals(tAutoRecPayEntry.getKey()) ? "cancelrec" : "cancelpay",
                                "cas_recbill".equals(tAutoRecPayEntry.getKey()) ? tAutoRecPayEntry.getKey() : "cas_paybill",
                                dynamicObjects, OperateOption.create());
                        logger.info("===========匹配,已审核的业务单据,执行自动收付款操作成功");
                    } catch (Exception ex) {
                        logger.error("执行自动收付款操作异常：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                        tx.markRollback();
                    } finally {
                        tx.close();
                    }
                }
            });
        });

    }

    /**
     * For hand-merged details: removes the relations from each detail and each bill, then deletes
     * the bills that were built from these details.
     */
    private static void doHandMergeDetail(List<Long> tHandMergeDetailList,
                                          Map<String, Map<Long, DynamicObject>> tRecedBillsMap) {
        // Types are split by route; inCasDb keeps raw keys and is mapped to entity names when
        // used.
        String[] inTmcDb = tRecedBillsMap.keySet().stream().filter(mTmcDb::contains).toArray(String[]::new);
        String[] inCasDb = tRecedBillsMap.keySet().stream().filter(o -> !mTmcDb.contains(o)).toArray(String[]::new);
        for (Long tHandLinkDetailid : tHandMergeDetailList) {
            // True when at least one TMC type is present.
            if (tRecedBillsMap.size() != inCasDb.length) {
                // 删除botp关系
                CasBotpHelper.deleteRation(DBRouteConst.TMC, tHandLinkDetailid, false, inTmcDb);
            }
            // Synonym payment types collapse to cas_paybill, and duplicates are removed.
            if (inCasDb.length > 0) {
                CasBotpHelper.deleteRation(DBRouteConst.cas, tHandLinkDetailid, false, Arrays.stream(inCasDb).map(AutoMatchServiceHelper::getRecedBillType).distinct().toArray(String[]::new));
            }
        }
        // Per bill, relations are deleted with the flag set to true, on the route that matches its
        // type.
        for (Map.Entry<String, Map<Long, DynamicObject>> tRecedBillsIdEntry : tRecedBillsMap.entrySet()) {
            if (mTmcDb.contains(tRecedBillsIdEntry.getKey())) {
                tRecedBillsIdEntry.getValue().keySet().forEach(o -> CasBotpHelper.deleteRation(DBRouteConst.TMC, o, true, tRecedBillsIdEntry.getKey()));
            } else {
                tRecedBillsIdEntry.getValue().keySet().forEach(o -> CasBotpHelper.deleteRation(DBRouteConst.cas, o, true, getRecedBillType(tRecedBillsIdEntry.getKey())));
            }
            // Bills whose head sourcebillid is one of the merged detail ids are deleted.
            Set<Long> delectIds = tRecedBillsIdEntry.getValue().entrySet().stream()
                    .filter(entry -> tHandMergeDetailList.contains(entry.getValue().getLong("sourcebillid")))
                    .map(o -> o.getKey()).collect(Collectors.toSet());
            // Payment and receipt bills are also deleted when any entry's e_sourcebillid is one of
            // the merged detail ids.
            if (Arrays.asList("cas_paybill", "cas_recbill")
                    .contains(getRecedBillType(tRecedBillsIdEntry.getKey()))) {
                delectIds.addAll(tRecedBillsIdEntry.getValue().entrySet().stream()
                        .filter(entry -> {
                            Set<Long> longs = new HashSet<>(tHandMergeDetailList);
                            Set<Long> collect = entry.getValue().getDynamicObjectCollection("entry")
                                    .stream().map(o -> o.getLong("e_sourcebillid"))
                                    .collect(Collectors.toSet());
                            longs.addAll(collect);
                            // The union is smaller than the two sizes added together only when the
                            // sets overlap. Example: details {1,2} and entry sources {2,5} give
                            // {1,2,5}, size 3 instead of 4, so the bill is deleted.
                            return longs.size() != tHandMergeDetailList.size() + collect.size();
                        })
                        .map(o -> o.getKey()).collect(Collectors.toSet()));
            }
            if (!delectIds.isEmpty()) {
                // Deletion goes through the mapped entity, so synonyms delete from cas_paybill.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(getRecedBillType(tRecedBillsIdEntry.getKey())),
                        delectIds.toArray());
            }
        }
    }

    /**
     * Reverses one hand-linked detail on its bills: clears the match result, removes this detail's
     * bank-check flags, undoes the amounts, resets the trade date, and saves the bills of each
     * type; then deletes the relations for every param.
     */
    private static void doHandLinkDetail(List<AutoMatchInfoParam> tAutoMatchInfoParamList,
                                         Map<String, Map<Long, DynamicObject>> tRecedBillsMap,
                                         DynamicObject transDetail, List<Long> transDetailIds) {
        Map<String, List<AutoMatchInfoParam>> tRecedBillTypeMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
        for (Map.Entry<String, List<AutoMatchInfoParam>> tRecedBillTypeEntry : tRecedBillTypeMap.entrySet()) {
            Map<Long, DynamicObject> tRecedBillsFromDBMap = tRecedBillsMap.get(tRecedBillTypeEntry.getKey());

            boolean isExchangeBill = "cas_exchangebill".equals(tRecedBillTypeEntry.getKey());
            // Same flag detection as on matching: metadata check, with TMC types forced to true.
            boolean haveBankcheckflag = EntityMetadataCache.getDataEntityType(getRecedBillType(tRecedBillTypeEntry.getKey())).getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName())
                    || "bankcheckflag_tag".equals(o.getName()));

            if (mTmcDb.contains(tRecedBillTypeEntry.getKey())) {
                haveBankcheckflag = true;
            }
            // Non-empty only for transfer-up, transfer-down and agent-pay bills.
            Map<String, String> tBillField = getBillField(tRecedBillTypeEntry.getKey());
            for (AutoMatchInfoParam tAutoMatchInfoParam : tRecedBillTypeEntry.getValue()) {
                DynamicObject tRecedBill = tRecedBillsFromDBMap.get(tAutoMatchInfoParam.getRecedBillId());
                // Exchange bills undo their amounts against the detail and then strip their
                // trace-type flag.
                if (isExchangeBill) {
                    MatchAmountDealHelper.matchExchangeBill(tRecedBill, transDetail);
                    cancelExchangeBill(tRecedBill, tAutoMatchInfoParam.getTraceType(), tAutoMatchInfoParam.getBankCheckFlag(),
                            tAutoMatchInfoParam.getBizDate());
                } else {
                    // Entry-level part: same lookup as on matching.
                    if (tBillField.containsKey(tRecedBillTypeEntry.getKey()) && tAutoMatchInfoParam.getRecedBillEntryId() != 0) {
                        DynamicObject tRecedBillEntry = tRecedBill.getDynamicObjectCollection(tBillField.get(tRecedBillTypeEntry.getKey()))
                                .stream()
                                .filter(item -> item.getLong("id") == tAutoMatchInfoParam.getRecedBillEntryId())
                                .findFirst().orElse(null);

                        // A missing entry is logged; unlike on matching, the head-level steps
                        // below still run for this param.
                        if (tRecedBillEntry == null) {
                            logger.error("单据编号：" + tRecedBill.getString("billno") + "，不存在ID为“" +
                                    tAutoMatchInfoParam.getRecedBillEntryId() + "”的分录，该数据将会被舍弃！");
                        } else {
                            // The detail's stored way decides whether the match result is reset.
                            updateRecedBillWithReceredWay(tRecedBillTypeEntry.getKey(), tRecedBill, tRecedBillEntry, transDetail.getString("receredway"), false);
                            if (haveBankcheckflag) {
                                // The entry's flag field comes from the same two-step lookup as on
                                // matching.
                                String bankcheckflag = tBillField.get(tBillField.get(tRecedBillTypeEntry.getKey()));
                                if (Arrays.asList("fca_transupbill", "fca_transdownbill").contains(tRecedBillTypeEntry.getKey())) {
                                    // Removes this detail's flags from the entry's list; the empty
                                    // second argument makes getbankcheckBill only trim and cap at
                                    // 50 characters.
                                    tRecedBillEntry.set(bankcheckflag, getbankcheckBill(dealBankcheckflag(tRecedBillEntry.getString(bankcheckflag), tAutoMatchInfoParam.getBankCheckFlag()),
                                            "", 50));
                                } else if ("cas_agentpaybill".equals(tRecedBillTypeEntry.getKey())) {
                                    tRecedBillEntry.set(bankcheckflag, getbankcheckBill(dealBankcheckflag(tRecedBillEntry.getString(bankcheckflag), tAutoMatchInfoParam.getBankCheckFlag()),
                                            "", 50));
                                }

                            }
                        }
                    }

                    // Head-level reset runs for every non-exchange param, entry-level ones
                    // included.
                    updateRecedBillWithReceredWay(tRecedBillTypeEntry.getKey(), tRecedBill, null, transDetail.getString("receredway"), false);
                    if (haveBankcheckflag) {
                        String bankcheckBill = "";

                        // Transfer-handle bills drop the detail's flags from beibankcheckflag,
                        // capped at 1024 characters.
                        if ("ifm_transhandlebill".equals(tRecedBillTypeEntry.getKey())) {
                            bankcheckBill = tRecedBill.getString("beibankcheckflag");
                            tRecedBill.set("beibankcheckflag", getbankcheckBill(dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()),
                                    "", 1024));
                        } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag_tag".equals(o.getName()))) {
                            // Tag and bankcheckflag are both derived from the old tag with this
                            // detail's flags removed; the tag is uncapped and bankcheckflag is
                            // capped at 255.
                            bankcheckBill = tRecedBill.getString("bankcheckflag_tag");
                            tRecedBill.set("bankcheckflag_tag", getbankcheckBill(dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()),
                                    "", 0));
                            // Example: tag "A,B", detail flag "B" gives "A" in both fields.
                            tRecedBill.set("bankcheckflag", getbankcheckBill(dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()),
                                    "", 255));

                        } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()))) {
                            bankcheckBill = tRecedBill.getString("bankcheckflag");
                            tRecedBill.set("bankcheckflag", getbankcheckBill(dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()),
                                    "", 255));
                        }


                    }

                    // Undoes the amounts for this param's business type, amount and entry id.
                    MatchAmountDealHelper.dealCancelMatchInfo(getBunessType(tAutoMatchInfoParam.getSourceEntity()),
                            tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillEntryId(), tRecedBill);
                }
                // The trade date is set to this param's biz date for every bill type that has the
                // field, exchange bills included.
                String filedName = "acttradedate";
                if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> filedName.equals(o.getName()))) {
                    tRecedBill.set(filedName, tAutoMatchInfoParam.getBizDate());
                }
                // Match amounts are reset against all details of the cancel, not just this one.
                AutoMatchHelper.initMatchAmountInCancelMatch(transDetailIds, tRecedBill);
            }
            // Saves every bill loaded for this type, once per type group of this detail.
            SaveServiceHelper.save(tRecedBillsFromDBMap.values().toArray(new DynamicObject[0]));
        }
        // 删除流水与业务单据的botp关系

        String[] inTmcDb = tRecedBillsMap.keySet().stream().filter(mTmcDb::contains).toArray(String[]::new);
        // The route split covers every type in the whole cancel, not just this detail's types.
        String[] inCasDb = tRecedBillsMap.keySet().stream().filter(o -> !mTmcDb.contains(o)).toArray(String[]::new);
        tAutoMatchInfoParamList.stream().forEach(item -> {
            // As in doHandMergeDetail: the TMC relation delete runs only when a TMC type is
            // present.
            if (tRecedBillsMap.size() != inCasDb.length) {
                // 删除botp关系
                CasBotpHelper.deleteRation(DBRouteConst.TMC, item.getTransDetailId(), false, inTmcDb);
            }
            if (inCasDb.length > 0) {
                CasBotpHelper.deleteRation(DBRouteConst.cas, item.getTransDetailId(), false, Arrays.stream(inCasDb).map(AutoMatchServiceHelper::getRecedBillType).distinct().toArray(String[]::new));
            }
        });
    }


    /**
     * Sets an agent-pay bill's trade date from the biz date without ever moving it backwards.
     * Agency-person bills compare only against acttradedate; others compare against the latest
     * entry pay time and fill in empty entry pay times.
     */
    private static void updateAgentPayBill(DynamicObject tRecedBill, DynamicObject tRecedBillEntry, Date tBizDate) {
        Date traceDate = tBizDate;
        // Example: acttradedate day 12 and biz date day 9 keep day 12.
        if (tRecedBill.getBoolean("isagencypersonpay")) {
            Date exchangedate = tRecedBill.getDate("acttradedate");
            if (exchangedate != null && exchangedate.compareTo(traceDate) > 0) {
                traceDate = exchangedate;
            }
        } else {

            // The latest pay time across all entries is used; entries without one are ignored.
            DynamicObjectCollection entry = tRecedBill.getDynamicObjectCollection("entry");
            // Example: entry pay times day 4 and day 7 with biz date day 5 give day 7.
            Date e_paytime = entry.stream()
                    .map(o -> o.getDate("e_paytime"))
                    .filter(BeiHelper::isNotEmpty)
                    .reduce((a, b) -> a.compareTo(b) > 0 ? a : b)
                    .orElse(null);
            if (e_paytime != null && e_paytime.compareTo(traceDate) > 0) {
                traceDate = e_paytime;
            }
            // With a specific entry only that entry's empty pay time is filled; otherwise every
            // entry without one gets the date.
            if (tRecedBillEntry != null) {
                Date paytimeEntry = tRecedBillEntry.getDate("e_paytime");
                if (BeiHelper.isEmpty(paytimeEntry)) {
                    tRecedBillEntry.set("e_paytime", traceDate);
                }
            } else {
                for (DynamicObject dynamicObject : entry) {
                    Date paytimeEntry = dynamicObject.getDate("e_paytime");
                    if (BeiHelper.isEmpty(paytimeEntry)) {
                        dynamicObject.set("e_paytime", traceDate);
                    }
                }
            }
        }
        // Acttradedate is always overwritten with the chosen date.
        tRecedBill.set("acttradedate", traceDate);
    }

    /**
     * Merges two comma-separated flag lists and drops repeats, keeping first-seen order; maxLength
     * 0 means no cap.
     */
    private static String getbankcheckBill(String bankcheckBill, String bankcheckflag, int maxLength) {
        // Trimming to null treats blank strings as absent, so passing "" as the second argument
        // only trims and caps the first.
        bankcheckBill = StringUtils.trimToNull(bankcheckBill);
        bankcheckflag = StringUtils.trimToNull(bankcheckflag);
        String result;
        // When one side is absent the other is returned as is, or null if both are absent.
        if (bankcheckBill == null || bankcheckflag == null) {
            if (bankcheckflag != null) {
                result = bankcheckflag;
            } else {
                result = bankcheckBill;
            }
        } else if (bankcheckBill.equals(bankcheckflag)) {
            // Whole-string equality returns one copy without splitting.
            result = bankcheckBill;
        } else {
            List<String> flagList = new ArrayList<>(10);
            // Pieces are split on bare commas and are not trimmed, so "A, B" yields "A" and " B".
            flagList.addAll(Arrays.asList(bankcheckBill.split(",")));
            flagList.addAll(Arrays.asList(bankcheckflag.split(",")));
            // Example: "A,B" merged with "B,C" gives "A,B,C".
            result = flagList.stream().distinct()
                    .reduce((s1, s2) -> String.join(",", s1, s2))
                    .orElse(null);

        }
        // Capping cuts characters, not items. Example: "A,B,C" with cap 3 becomes "A,B".
        if (result != null && maxLength > 0 && result.length() > maxLength) {
            result = result.substring(0, maxLength);
        }
        return result;
    }

    /**
     * Removes the detail's flags from the bill's comma list; returns the bill's list unchanged
     * when either side is null, and null when nothing remains.
     */
    private static String dealBankcheckflag(String bussFlag, String detailFlag) {
        if (bussFlag == null || detailFlag == null) {
            return bussFlag;
        } else if (bussFlag.equals(detailFlag)) {
            // Identical strings remove everything, giving null.
            return null;
        } else {
            List<String> flagList = new ArrayList<>(10);
            flagList.addAll(Arrays.asList(bussFlag.split(",")));
            // Every occurrence of each detail flag is removed. Example: "A,B,C" minus "B" gives
            // "A,C".
            flagList.removeAll(Arrays.asList(detailFlag.split(",")));
            return flagList.stream().distinct().reduce((s1, s2) -> String.join(",", s1, s2)).orElse(null);

        }

    }

    /**
     * Maps an exchange trace type to the exchange-bill field holding its bank-check flags; unknown
     * trace types have no field.
     */
    private static final Map<String, String> TRACETYPEMAP = new HashMap<String, String>(3) {
        // The anonymous HashMap subclass is serializable, hence its own serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            put("buy", "buybankcheckflag");
            put("sell", "sellingbankcheckflag");
            put("fee", "feebankcheckflag");
        }
    };

    /**
     * 按动账类型（买入、卖出、手续费）更新外汇买卖单的银行对账标识和交易日期
     *
     * @param busnessBill 外汇买卖单
     * @param tracetype   动账类型
     */
    private static void updataExchangeBill(DynamicObject busnessBill, String tracetype, String bankcheckflag, Date traceDate) {
        // Unknown trace types skip the flag merge but still get the date update below.
        if (TRACETYPEMAP.containsKey(tracetype)) {
            String flagField = TRACETYPEMAP.get(tracetype);
            String bankcheckBill = busnessBill.getString(flagField);
            // New flags are merged into the trace type's field, capped at 1024 characters.
            busnessBill.set(flagField, getbankcheckBill(bankcheckBill, bankcheckflag, 1024));
        }
        // Keeps the later of the stored trade date and the given one. Example: stored day 6, given
        // day 3, so day 6 stays.
        Date exchangedate = busnessBill.getDate("acttradedate");
        busnessBill.set("acttradedate", exchangedate != null && exchangedate.compareTo(traceDate) > 0
                ? exchangedate : traceDate);

    }


    /**
     * 按动账类型（买入、卖出、手续费）撤销外汇买卖单的银行对账标识并重置交易日期
     *
     * @param busnessBill 外汇买卖单
     * @param tracetype   动账类型
     */
    private static void cancelExchangeBill(DynamicObject busnessBill, String tracetype, String bankcheckflag, Date traceDate) {
        // Unknown trace types leave the flags alone.
        if (TRACETYPEMAP.containsKey(tracetype)) {
            String flagField = TRACETYPEMAP.get(tracetype);
            String bankcheckBill = busnessBill.getString(flagField);
            // Removes the given flags from the trace type's field, then trims and caps at 1024.
            busnessBill.set(flagField, getbankcheckBill(dealBankcheckflag(bankcheckBill, bankcheckflag),
                    "", 1024));

        }
        // On cancel the trade date is overwritten without comparison.
        busnessBill.set("acttradedate", traceDate);
    }


    /**
     * 获取业务单据关联的其他流水中最晚的交易日期
     *
     * @param busnessBillType // 业务单据类型
     * @param busnessBill     // 业务单据
     * @param transDetail     // 银行流水
     * @return
     */
    public static Date getBizDate(String busnessBillType, DynamicObject busnessBill, DynamicObject transDetail) {
        // Passes the primary keys, cast to Long, to the id-based overload.
        return getBizDate(busnessBillType, (Long) busnessBill.getPkValue(), (Long) transDetail.getPkValue());
    }


    /**
     * 获取业务单据关联的其他流水中最晚的交易日期
     *
     * @param busnessBillType // 业务单据类型
     * @param busnessBillId   // 业务单据id
     * @param transDetailId   // 银行流水id
     * @return
     */
    public static Date getBizDate(String busnessBillType, Long busnessBillId, Long transDetailId) {
        // 获取业务单据对应的流水id
        Set<Long> detailsrcBillByDestBill = CasBotpHelper.getSrcBillByDestBill(busnessBillId, busnessBillType, "bei_transdetail_cas");
        // 获取业务单据对应的付款单id
        Set<Long> paySrcBillByDestBill = CasBotpHelper.getSrcBillByDestBill(busnessBillId, busnessBillType, "bei_intelpay");
        // 获取业务单据对应的收款单id
        Set<Long> recSrcBillByDestBill = CasBotpHelper.getSrcBillByDestBill(busnessBillId, busnessBillType, "bei_intelrec");
        // 合并set
        Set<Long> srcBillByDestBill = SmartRecPayHelper.mergerSet(detailsrcBillByDestBill, paySrcBillByDestBill, recSrcBillByDestBill);
        // 排除当前流水
        srcBillByDestBill.remove(transDetailId);
        // Collects the transaction-detail, bei_intelpay and bei_intelrec ids linked as sources of
        // the bill, removes the current detail, and looks all remaining ids up in
        // bei_transdetail_cas; returns the latest non-empty bizdate, or null when no other link is
        // left.
        Date bizdate = null;
        if (srcBillByDestBill.size() > 0) {
            // Only id and bizdate are needed for the comparison.
            DynamicObjectCollection ids = QueryServiceHelper.query("bei_transdetail_cas", "id,bizdate",
                    new QFilter("id", "in", srcBillByDestBill).toArray());
            // Keeps the later of each pair, so the reduction gives the maximum.
            bizdate = ids.stream().map(o -> o.getDate("bizdate"))
                    .filter(BeiHelper::isNotEmpty)
                    .reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
        }

        return bizdate;
    }


    /**
     * @param detailDoArr // 银行流水
     * @return
     */
    public static Map<String, Map<Long, Date>> getBizDate(DynamicObject[] detailDoArr) {
        // 流水关联的业务单据类型对应的业务单据id的set集合
        Map<String, Set<Long>> recedbillMap = Arrays.stream(detailDoArr)
                .map(o -> o.getDynamicObjectCollection("recedbillentry")).flatMap(o -> o.stream())
                .collect(Collectors.groupingBy(k -> k.getString("e_recedbilltype"),
                        Collectors.mapping(v -> v.getLong("e_recedbillid"), Collectors.toSet())));

        // Batch form: groups every receded-bill entry of the given details by bill type, finds the
        // source bills of all those bills, keeps source ids of the three bank entities other than
        // the given details, and returns the latest bizdate per raw bill type and bill id seen on
        // those other details. Bills with no other linked detail are absent from the result, and
        // other bills linked to those details appear too.
        Map<String, Map<Long, Date>> recedbillidMap = new HashMap<>();
        // 批量获取来源单据
        Map<String, HashSet<Long>> srcBills = new HashMap<>(recedbillMap.size());
        // 遍历业务单据类型 和 业务单据id查找botp关系
        recedbillMap.entrySet().forEach(entry -> {
            // Source lookups use the mapped type, and the results of all types are merged into one
            // map.
            Map<String, HashSet<Long>> result = BFTrackerServiceHelper.findSourceBills(getRecedBillType(entry.getKey()), entry.getValue().toArray(new Long[]{}));
            SmartRecPayHelper.mergerMap(srcBills, result);
        });
        // The given details are removed so only other detail ids remain.
        Set<Long> detailIds = Arrays.stream(detailDoArr).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // 按业务单据汇总其他关联流水的最晚交易日期

        Set<Long> srcBillIds = srcBills.entrySet().stream()
                .filter(o -> Arrays.asList("bei_transdetail_cas", "bei_intelpay", "bei_intelrec")
                        .contains(o.getKey()))
                .map(o -> o.getValue())
                .flatMap(o -> o.stream())
                .collect(Collectors.toSet());
        // Dropping the current details keeps a detail from counting its own date.
        srcBillIds.removeAll(detailIds);
        if (srcBillIds.size() > 0) {
            // The match fields supply the recedbillentry columns the grouping below reads.
            String collect = AutoMatchHelper.getMatchFieldKeys().stream().collect(Collectors.joining(","));
            DynamicObjectCollection query = QueryServiceHelper.query("bei_transdetail_cas",
                    "id,bizdate," + collect, new QFilter("id", "in", srcBillIds).toArray());
            if (query.size() > 0) {
                // Each query row is one receded-bill entry of a detail; the null-safe reduction
                // keeps the latest non-null bizdate per bill.
                recedbillidMap.putAll(query.stream()
                        .collect(Collectors.groupingBy(k -> k.getString("recedbillentry.e_recedbilltype"),
                                Collectors.groupingBy(k -> k.getLong("recedbillentry.e_recedbillid"),
                                        Collectors.mapping(o -> o.getDate("bizdate"), Collectors.reducing((Date) null,
                                                (a, b) -> a == null ? b : b == null ? a : (a.compareTo(b) > 0 ? a : b)))))));
            }
        }

        // Empty map when no other linked details exist.
        return recedbillidMap;
    }


    /**
     * Flat two-level lookup: bill type to entry collection name, and collection name to the
     * entry's bank-check flag field. Any other bill type gives an empty map, which callers read as
     * head level only.
     */
    private static Map<String, String> getBillField(String billtype) {

        Map<String, String> tBillField = new HashMap<>(1);
        if ("fca_transupbill".equals(billtype) || "fca_transdownbill".equals(billtype)) {
            // Example: fca_transdownbill gives "entrys", then "bankcheckflag".
            tBillField.put(billtype, "entrys");
            tBillField.put("entrys", "bankcheckflag");

        } else if ("cas_agentpaybill".equals(billtype)) {
            // Agent-pay bills use the "entry" collection and its e_bankcheckflag field.
            tBillField.put(billtype, "entry");
            tBillField.put("entry", "e_bankcheckflag");
        }
        return tBillField;
    }


    /**
     * 更新银行流水
     *
     * @param tAutoMatchInfoParamList 入参
     */
    public static void updateBankJournals(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        // 过滤掉TMC的
        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType,
                        Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
        // Pushes match flags and trade dates onto the bank journals whose source bill is one of
        // the matched bills. Exchange bills are handled per trace type through updataExchangeBill
        // and updateExchangeBillBankJournal; other bills merge their params' flags into every
        // journal. Journals behind vouchers for bills of orgs where isVoucherBookJournal holds get
        // the same flags. Params of TMC types contribute flags but their bills are not loaded.
        Map<String, Map<Long, DynamicObject>> tRecedBillsMap = new HashMap<>(tRecedBillsIdMap.size());
        for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
            // TMC bill types are not loaded, so they never reach the exchange or voucher steps.
            if (mTmcDb.contains(tRecedBillsEntry.getKey())) continue;
            // The mapped entity is loaded, while the raw type stays the key.
            String key = getRecedBillType(tRecedBillsEntry.getKey());
            DynamicObject[] tRecedBills = BusinessDataServiceHelper.load(tRecedBillsEntry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(key));
            tRecedBillsMap.put(tRecedBillsEntry.getKey(), Arrays.stream(tRecedBills)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }

        // Null when no exchange bill was matched.
        Map<Long, DynamicObject> tExchangeBillFromDbMap = tRecedBillsMap.get("cas_exchangebill");
        // Params are regrouped by bill id, the key shared with the journals' sourcebillid.
        Map<Long, List<AutoMatchInfoParam>> collect = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId));

        // 匹配的业务单据id集合
        QFilter billnoQfilter = new QFilter("sourcebillid", "in", collect.keySet());

        // 当前业务单据来源的银行流水
        DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal",
                "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,debitamount,creditamount,sourcebillid,tracedate",
                billnoQfilter.toArray());
        // Journals grouped by the bill they came from.
        Map<Long, List<DynamicObject>> tSourceBillIdsMap = Arrays.stream(bankjournals)
                .collect(Collectors.groupingBy(k -> k.getLong("sourcebillid")));

        for (Map.Entry<Long, List<DynamicObject>> tSourceBillIdsEntry : tSourceBillIdsMap.entrySet()) {
            // Each journal bill id was part of the filter, so a param list exists for it.
            List<AutoMatchInfoParam> sourcebillids = collect.get(tSourceBillIdsEntry.getKey());
            // Exchange params are grouped by trace type; any other param for the same bill is
            // ignored when exchange params are present.
            Map<String, List<AutoMatchInfoParam>> tExchangeBillsMap = sourcebillids.stream()
                    .filter(o1 -> "cas_exchangebill".equals(o1.getRecedBillType()))
                    .collect(Collectors.groupingBy(AutoMatchInfoParam::getTraceType));

            for (Map.Entry<String, List<AutoMatchInfoParam>> tExchangeBillsEntry : tExchangeBillsMap.entrySet()) {
                // Joins the distinct non-empty flags of this trace type. Example: "F1", "F1", "F2"
                // give "F1,F2".
                String tBankCheckFlag = tExchangeBillsEntry.getValue().stream()
                        .map(o1 -> o1.getBankCheckFlag())
                        .filter(o1 -> BeiHelper.isNotEmpty(o1))
                        // 防止出现重复值。
                        .distinct()
                        .reduce((a, b) -> String.join(",", a, b))
                        .orElse("");
                // Latest non-empty biz date of the trace type, or null when none.
                Date traceDate = tExchangeBillsEntry.getValue().stream()
                        .map(o1 -> o1.getBizDate())
                        .filter(o1 -> BeiHelper.isNotEmpty(o1))
                        .reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);

                // The exchange bill is updated first so the journal step copies its new flags and
                // date.
                DynamicObject busnessBill = tExchangeBillFromDbMap.get(tSourceBillIdsEntry.getKey());
                updataExchangeBill(busnessBill, tExchangeBillsEntry.getKey(), tBankCheckFlag, traceDate);
                // 更新外汇买卖单对应银行日记账的对账标识和交易日期
                updateExchangeBillBankJournal(tSourceBillIdsEntry.getValue(), busnessBill, tExchangeBillsEntry.getKey());
            }

            // Bills without exchange params merge the flags and latest date of all their params
            // into every journal.
            if (tExchangeBillsMap.size() < 1) {
                // Flags of the non-exchange params, distinct and comma-joined, "" when none.
                String tBankCheckFlag = sourcebillids.stream()
                        .filter(o1 -> !"cas_exchangebill".equals(o1.getRecedBillType()))
                        .map(AutoMatchInfoParam::getBankCheckFlag)
                        .filter(BeiHelper::isNotEmpty)
                        .distinct()
                        .reduce((a, b) -> String.join(",", a, b))
                        .orElse("");

                // Latest biz date across those params, or null.
                Date traceDate = sourcebillids.stream()
                        .filter(o1 -> !"cas_exchangebill".equals(o1.getRecedBillType()))
                        .map(AutoMatchInfoParam::getBizDate)
                        .filter(BeiHelper::isNotEmpty)
                        .reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);

                tSourceBillIdsEntry.getValue().forEach(tSourceBillIdEntry -> {
                    // The tag is merged without a cap. bankcheckflag and batchno then merge with
                    // the tag already updated just above, and because repeats are dropped, all
                    // three end up holding the same list, capped at 255 and 1024 characters.
                    tSourceBillIdEntry.set("bankcheckflag_tag",
                            getbankcheckBill(tSourceBillIdEntry.getString("bankcheckflag_tag"), tBankCheckFlag, 0));
                    tSourceBillIdEntry.set("bankcheckflag",
                            getbankcheckBill(tSourceBillIdEntry.getString("bankcheckflag_tag"), tBankCheckFlag, 255));
                    tSourceBillIdEntry.set("batchno",
                            getbankcheckBill(tSourceBillIdEntry.getString("bankcheckflag_tag"), tBankCheckFlag, 1024));
                    // The journal's trace date only moves forward.
                    Date exchangedate = tSourceBillIdEntry.getDate("tracedate");
                    tSourceBillIdEntry.set("tracedate", exchangedate != null && exchangedate.compareTo(traceDate) > 0
                            ? exchangedate : traceDate);
                });
            }

        }
        // Bills whose org passes SystemParameterHelper.isVoucherBookJournal.
        List<Long> idList = tRecedBillsMap.values().stream().flatMap(o1 -> o1.values().stream())
                .filter(o1 -> SystemParameterHelper.isVoucherBookJournal(o1.getLong("org.id")))
                .map(o1 -> o1.getLong("id"))
                .collect(Collectors.toList());
        if (idList.size() > 0) {
            // The tracker rows link each bill to the vouchers generated from it.
            DynamicObjectCollection vouchersDap = QueryServiceHelper.query("ai_daptracker",
                    "sourcebillid,voucherid,billtype",
                    new QFilter("sourcebillid", "in", idList).toArray());
            if (vouchersDap.size() > 0) {
                // Bill id mapped to the set of its voucher ids.
                Map<Long, Set<Long>> voucheridMap = vouchersDap.stream()
                        .collect(Collectors.groupingBy(k -> k.getLong("sourcebillid"),
                                Collectors.mapping(v -> v.getLong("voucherid"), Collectors.toSet())));
                List<Long> voucheridList = voucheridMap.values().stream().flatMap(o1 -> o1.stream()).collect(Collectors.toList());
                // Journals whose source is one of those vouchers.
                DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal",
                        "source,sourcebillid,sourcebilltype,bankcheckflag,bankcheckflag_tag,batchno",
                        new QFilter("sourcebillid", "in", voucheridList).toArray());
                if (journals != null && journals.length > 0) {
                    // For each of these bills, the distinct non-empty flags of its params joined
                    // by commas.
                    Map<Long, String> tBankCheckFlagMap = collect.entrySet().stream()
                            .filter(o1 -> idList.contains(o1.getKey()))
                            .collect(Collectors.toMap(k -> k.getKey(),
                                    v -> v.getValue().stream()
                                            .map(AutoMatchInfoParam::getBankCheckFlag)
                                            .filter(BeiHelper::isNotEmpty)
                                            .distinct()
                                            .reduce((a, b) -> String.join(",", a, b)).orElse("")));
                    voucheridMap.entrySet().forEach(item -> {
                        // Every journal behind any voucher of the bill gets the bill's flags.
                        String bankcheckflagTag = tBankCheckFlagMap.get(item.getKey());
                        Arrays.stream(journals).filter(o1 -> item.getValue().contains(o1.getLong("sourcebillid")))
                                .forEach(journal -> {
                                    // Same three-field merge as for the bill's own journals:
                                    // uncapped tag, then bankcheckflag capped at 255 and batchno
                                    // capped at 1024, both from the updated tag.
                                    journal.set("bankcheckflag_tag",
                                            getbankcheckBill(journal.getString("bankcheckflag_tag"), bankcheckflagTag, 0));
                                    journal.set("bankcheckflag",
                                            getbankcheckBill(journal.getString("bankcheckflag_tag"), bankcheckflagTag, 255));
                                    journal.set("batchno",
                                            getbankcheckBill(journal.getString("bankcheckflag_tag"), bankcheckflagTag, 1024));

                                });

                    });
                    // Voucher journals are saved on their own.
                    SaveServiceHelper.save(journals);
                }
            }
        }

        // The journals sourced directly from the bills are saved in one call at the end.
        SaveServiceHelper.save(tSourceBillIdsMap.values().stream().flatMap(Collection::stream).toArray(DynamicObject[]::new));
    }

    /**
     * 撤销银行流水的对账标识
     *
     * @param tAutoMatchInfoParamList 入参
     */
    public static void cancelBankJournals(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        // Removes match flags from the bank journals of the cancelled bills: exchange bills strip
        // their trace-type flag and reset their date, then pass them to their journals; other
        // bills remove their params' flags from each journal and overwrite the trace date. Unlike
        // on matching, batchno and voucher journals are not touched.
        Object[] tExchangeBillIds = tAutoMatchInfoParamList.stream()
                .filter(o -> "cas_exchangebill".equals(o.getRecedBillType()))
                .map(AutoMatchInfoParam::getRecedBillId)
                .distinct()
                .toArray();
        // Only exchange bills are loaded here; other bills are reached through their journals
        // alone.
        Map<Long, DynamicObject> tExchangeBillFromDbMap = new HashMap<>(tExchangeBillIds.length);
        if (tExchangeBillIds.length > 0) {

            DynamicObject[] tExchangeBills = BusinessDataServiceHelper.load(tExchangeBillIds,
                    EntityMetadataCache.getDataEntityType("cas_exchangebill"));
            tExchangeBillFromDbMap.putAll(Arrays.stream(tExchangeBills)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }

        // Params are grouped by bill id to pair with each journal's sourcebillid.
        Map<Long, List<AutoMatchInfoParam>> collect = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillId));

        // 匹配的业务单据id集合
        QFilter billnoQfilter = new QFilter("sourcebillid", "in", collect.keySet());

        // 当前业务单据来源的银行流水
        DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal",
                "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,debitamount,creditamount,sourcebillid,tracedate",
                billnoQfilter.toArray());
        // Journals grouped by source bill.
        Map<Long, List<DynamicObject>> tSourceBillIdsMap = Arrays.stream(bankjournals)
                .collect(Collectors.groupingBy(k -> k.getLong("sourcebillid")));

        for (Map.Entry<Long, List<DynamicObject>> tSourceBillIdsEntry : tSourceBillIdsMap.entrySet()) {
            List<AutoMatchInfoParam> sourcebillids = collect.get(tSourceBillIdsEntry.getKey());
            // Exchange params per trace type; other params of the same bill are ignored when
            // exchange params exist.
            Map<String, List<AutoMatchInfoParam>> tExchangeBillsMap = sourcebillids.stream()
                    .filter(o -> "cas_exchangebill".equals(o.getRecedBillType()))
                    .collect(Collectors.groupingBy(AutoMatchInfoParam::getTraceType));

            if (tExchangeBillsMap.size() > 0) {
                for (Map.Entry<String, List<AutoMatchInfoParam>> tExchangeBillsEntry : tExchangeBillsMap.entrySet()) {
                    // Distinct non-empty flags of this trace type, comma-joined.
                    String tBankCheckFlag = tExchangeBillsEntry.getValue().stream()
                            .map(o -> o.getBankCheckFlag())
                            .filter(o -> BeiHelper.isNotEmpty(o))
                            .distinct()
                            .reduce((a, b) -> String.join(",", a, b))
                            .orElse("");
                    Date traceDate = tExchangeBillsEntry.getValue().stream()
                            .map(o -> o.getBizDate())
                            .filter(o -> BeiHelper.isNotEmpty(o))
                            .reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);

                    // Null when the bill id was not an exchange bill.
                    DynamicObject busnessBill = tExchangeBillFromDbMap.get(tSourceBillIdsEntry.getKey());
                    // The bill's flag field is reduced first, so the journals then copy the
                    // reduced list and the new date.
                    cancelExchangeBill(busnessBill, tExchangeBillsEntry.getKey(), tBankCheckFlag, traceDate);
                    // 更新外汇买卖单对应银行日记账的对账标识和交易日期
                    updateExchangeBillBankJournal(tSourceBillIdsEntry.getValue(), busnessBill, tExchangeBillsEntry.getKey());
                }
            } else {
                // Non-exchange path: flags from all params of this bill.
                String tBankCheckFlag = sourcebillids.stream()
                        .filter(o -> !"cas_exchangebill".equals(o.getRecedBillType()))
                        .map(AutoMatchInfoParam::getBankCheckFlag)
                        .filter(BeiHelper::isNotEmpty)
                        .distinct()
                        .reduce((a, b) -> String.join(",", a, b))
                        .orElse("");

                // Latest biz date across those params; the distinct step does not change the
                // result.
                Date traceDate = sourcebillids.stream()
                        .filter(o -> !"cas_exchangebill".equals(o.getRecedBillType()))
                        .map(AutoMatchInfoParam::getBizDate)
                        .filter(BeiHelper::isNotEmpty)
                        .distinct()
                        .reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
                // Each journal of the bill gets the flags removed and the date replaced.
                tSourceBillIdsEntry.getValue().forEach(tSourceBillIdEntry -> {
                    // The tag is reduced first and left uncapped.
                    tSourceBillIdEntry.set("bankcheckflag_tag",
                            getbankcheckBill(dealBankcheckflag(tSourceBillIdEntry.getString("bankcheckflag_tag"), tBankCheckFlag)
                                    , "", 0));
                    // Reads the tag already reduced above, so removing the flags again changes
                    // nothing and bankcheckflag becomes the reduced tag capped at 255 characters.
                    tSourceBillIdEntry.set("bankcheckflag",
                            getbankcheckBill(dealBankcheckflag(tSourceBillIdEntry.getString("bankcheckflag_tag"), tBankCheckFlag)
                                    , "", 255));
                    // The trace date is overwritten with the latest biz date, or null when none
                    // was found.
                    tSourceBillIdEntry.set("tracedate", traceDate);

                });
            }

        }
        // All journals of the cancelled bills are saved in one call.
        SaveServiceHelper.save(tSourceBillIdsMap.values().stream().flatMap(Collection::stream).toArray(DynamicObject[]::new));
    }


    /**
     * 按账户、币别和金额匹配外汇买卖单，更新银行日记账的对账标识和交易日期
     *
     * @param bankjournals
     * @param busnessBill
     * @param tracetype
     */
    private static void updateExchangeBillBankJournal(List<DynamicObject> bankjournals, DynamicObject busnessBill, String tracetype) {
        // Copies an exchange bill's trace-type flags and trade date onto each journal whose
        // account, currency and amount equal that side of the bill; other journals are left
        // unchanged. A null bill or unknown trace type does nothing.
        if (TRACETYPEMAP.containsKey(tracetype) && busnessBill != null) {
            for (DynamicObject bankjournal : bankjournals) {
                // Account and currency ids are compared with the bill side's ids.
                Long accountbank = (Long) bankjournal.getDynamicObject("accountbank").getPkValue();
                Long currency = (Long) bankjournal.getDynamicObject("currency").getPkValue();
                BigDecimal creditamount = bankjournal.getBigDecimal("creditamount");
                // Sell side: credit amount against the sell amount, using the selling account and
                // currency.
                if ("sell".equals(tracetype)) {
                    DynamicObject sellingaccount = busnessBill.getDynamicObject("sellingaccount");
                    DynamicObject sellingcurrency = busnessBill.getDynamicObject("sellingcurrency");
                    BigDecimal sellamount = busnessBill.getBigDecimal("sellamount");
                    if (CasHelper.isNotEmpty(sellingaccount) && CasHelper.isNotEmpty(sellingcurrency) && CasHelper.isNotEmpty(creditamount)
                            && accountbank.compareTo((Long) sellingaccount.getPkValue()) == 0
                            && currency.compareTo((Long) sellingcurrency.getPkValue()) == 0
                            && creditamount.compareTo(sellamount) == 0) {
                        // bankcheckflag gets the bill's field trimmed and capped at 255; the tag
                        // gets the field as stored.
                        bankjournal.set("bankcheckflag", getbankcheckBill(busnessBill.getString(TRACETYPEMAP.get(tracetype)), "", 255));
                        bankjournal.set("bankcheckflag_tag", busnessBill.getString(TRACETYPEMAP.get(tracetype)));
                        bankjournal.set("tracedate", busnessBill.getDate("acttradedate"));

                    }
                } else if ("fee".equals(tracetype)) {
                    // Fee side: credit amount against the commission amount, using the commission
                    // payment account and currency.
                    DynamicObject commissionaccount = busnessBill.getDynamicObject("paycommissionaccount");
                    DynamicObject commissioncurrency = busnessBill.getDynamicObject("commissioncurrency");
                    BigDecimal commissionamount = busnessBill.getBigDecimal("commissionamount");
                    if (CasHelper.isNotEmpty(commissionaccount) && CasHelper.isNotEmpty(commissioncurrency) && CasHelper.isNotEmpty(creditamount) && CasHelper.isNotEmpty(commissionamount)
                            && accountbank.compareTo((Long) commissionaccount.getPkValue()) == 0
                            && currency.compareTo((Long) commissioncurrency.getPkValue()) == 0
                            && creditamount.compareTo(commissionamount) == 0) {
                        bankjournal.set("bankcheckflag", getbankcheckBill(busnessBill.getString(TRACETYPEMAP.get(tracetype)), "", 255));
                        bankjournal.set("bankcheckflag_tag", busnessBill.getString(TRACETYPEMAP.get(tracetype)));
                        bankjournal.set("tracedate", busnessBill.getDate("acttradedate"));
                    }
                } else if ("buy".equals(tracetype)) {
                    // Buy side compares the debit amount instead of the credit amount.
                    creditamount = bankjournal.getBigDecimal("debitamount");
                    DynamicObject buyingaccount = busnessBill.getDynamicObject("buyingaccount");
                    DynamicObject buyingcurrency = busnessBill.getDynamicObject("buyingcurrency");
                    BigDecimal buyamount = busnessBill.getBigDecimal("buyamount");
                    if (CasHelper.isNotEmpty(buyingaccount) && CasHelper.isNotEmpty(buyingcurrency) && CasHelper.isNotEmpty(creditamount) && CasHelper.isNotEmpty(buyamount)
                            && accountbank.compareTo((Long) buyingaccount.getPkValue()) == 0
                            && currency.compareTo((Long) buyingcurrency.getPkValue()) == 0
                            && creditamount.compareTo(buyamount) == 0) {
                        // Same copy as for the sell and fee sides.
                        bankjournal.set("bankcheckflag", getbankcheckBill(busnessBill.getString(TRACETYPEMAP.get(tracetype)), "", 255));
                        bankjournal.set("bankcheckflag_tag", busnessBill.getString(TRACETYPEMAP.get(tracetype)));
                        bankjournal.set("tracedate", busnessBill.getDate("acttradedate"));
                    }
                }
            }
        }
    }


}
