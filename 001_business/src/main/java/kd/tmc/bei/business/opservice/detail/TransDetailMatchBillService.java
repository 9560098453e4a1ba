/*
 * Marks bank transaction details as claimed by matching each one against payment, agent-payment,
 * receipt, transfer-down, transfer-up and fund-transfer bills that share its bank check flag,
 * amount, bank account and currency. process gathers every check flag from the input details and
 * from any flag map in the operation variables. It then loads the candidate bills of each type
 * once and, for each detail, tries the bill types in a fixed order, recording the first hit on the
 * detail and in a list of detail-to-bill pairs. The matched bills pile up in six instance lists
 * that afterProcess saves in two new transactions. process itself saves the details and writes the
 * tracking relations between details and bills.
 */
package kd.tmc.bei.business.opservice.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.helper.MatchAmountDealHelper;
import kd.tmc.bei.business.opservice.helper.RecPayRuleHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.helper.AmountHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 交易明细按对账标识码匹配资金单据服务
 */
public class TransDetailMatchBillService extends AbstractTmcBizOppService {

    //日志
    private static final Log logger = LogFactory.getLog(TransDetailMatchBillService.class);

    /**
     * Bills changed by dealData during process, one list per bill type. afterProcess saves them,
     * so the same service instance must run process before afterProcess. Payment, agent-payment
     * and receipt bills are saved together in one transaction, and the three transfer bill types
     * in another.
     */
    private List<DynamicObject> payBillList = new ArrayList<>();
    private List<DynamicObject> agentPayBillList = new ArrayList<>();
    private List<DynamicObject> recBillList = new ArrayList<>();
    private List<DynamicObject> transUpBillList = new ArrayList<>();
    private List<DynamicObject> transDownBillList = new ArrayList<>();
    private List<DynamicObject> transHandleBillList = new ArrayList<>();

    /**
     * Fields loaded on each transaction detail before process. accountbank and currency are read
     * both as ids and as objects because dealData and updateReceivedType accept either form. The
     * match field keys from AutoMatchHelper are appended after the literal keys.
     */
    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(19);
        lst.add("bankcheckflag");
        lst.add("recedbillnumber");
        lst.add("recedbilltype");
        lst.add("bizdate");
        lst.add("detailid");
        lst.add("debitamount");
        lst.add("creditamount");
        lst.add("receredway");
        lst.add("receredtype");
        lst.add("iskdretflag");
        lst.add("rulename");
        lst.add("accountbank.id");
        lst.add("accountbank");
        lst.add("currency");
        lst.add("isdowntobankstate");
        lst.add("receredtype");
        lst.add("company");
        lst.add("oppbanknumber");
        lst.add("oppunit");
        lst.addAll(AutoMatchHelper.getMatchFieldKeys());
        return lst;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        Map<String, String> detailBankCheckFlagMap = new HashMap<>(0);
        boolean isFromDownLoad = false;
        // Any non-null fromDownload value switches to the download path. On that path the
        // detailBankCheckFlagMap JSON maps detail ids to the check flags downloaded from the bank;
        // when the JSON is absent or empty, the map stays empty.
        if (getOperationVariable().containsKey("fromDownload") && null != getOperationVariable().get("fromDownload")) {
            isFromDownLoad = true;
            String detailBankCheckFlagMapJsonStr = getOperationVariable().get("detailBankCheckFlagMap");
            if (StringUtils.isNotEmpty(detailBankCheckFlagMapJsonStr)) {
                detailBankCheckFlagMap = SerializationUtils.fromJsonString(detailBankCheckFlagMapJsonStr, Map.class);
            }
        }
        logger.info("process isFromDownLoad is that:" + isFromDownLoad);
        // Union of the downloaded flags and the non-empty flags already on the details, used to
        // narrow every bill query. For example, a map with two flags plus three details carrying
        // one flag each gives at most five flags, and duplicates collapse.
        Set<String> bankcheckflagSet = new HashSet<>(detailBankCheckFlagMap.size() + dynamicObjects.length);
        bankcheckflagSet.addAll(detailBankCheckFlagMap.values());
        bankcheckflagSet.addAll(Arrays.stream(dynamicObjects).map(o -> o.getString("bankcheckflag")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet()));
        //获取付款单数据
        DynamicObject[] payBillArr = getBills(MatchBizTypeEnum.PAY, bankcheckflagSet);
        if (null != payBillArr) {
            logger.info("process payBillArr size is:" + payBillArr.length);
        }
        //获取生单付款单数据
        DynamicObject[] agentBillArr = getBills(MatchBizTypeEnum.AGENTPAY, bankcheckflagSet);
        if (null != agentBillArr) {
            logger.info("process agentBillArr size is that:" + agentBillArr.length);
        }
        //获取下拨单数据
        DynamicObject[] transDownBillArr = getBills(MatchBizTypeEnum.TRANSDOWN, bankcheckflagSet);
        if (null != transDownBillArr) {
            logger.info("process transdownBillArr size is that:" + transDownBillArr.length);
        }
        //获取银行存款资金调拨
        DynamicObject[] transHandleBillArr = getBills(MatchBizTypeEnum.TRANSHANDLE, bankcheckflagSet);
        if(null != transHandleBillArr){
            logger.info("process transhandleBillArr size is that:" + transHandleBillArr.length);
        }
        //获取收款单数据
        DynamicObject[] recBillArr = getBills(MatchBizTypeEnum.REC, bankcheckflagSet);
        if (null != recBillArr) {
            logger.info("process recBillArr size is:" + recBillArr.length);
        }
        //获取上调单数据
        DynamicObject[] transUpBillArr = getBills(MatchBizTypeEnum.TRANSUP, bankcheckflagSet);
        if (null != transUpBillArr) {
            logger.info("process transupBillArr size is that:" + transUpBillArr.length);
        }
        // Collects one pair per match: the left side is the bill entity name concatenated with the
        // detail billno, and the right side is the bill id. saveDetailBizBotpSave later splits
        // these pairs by entity to build relation rows.
        List<Pair<String ,Long>> srcTarInfoList = new ArrayList<>(10);
        if (isFromDownLoad) {
            String operationType = getOperationVariable().get("operationType");
            logger.info("process operationType is:" + operationType);
            // Only an update operation fills these two sets from the operation variables; for any
            // other operation type both stay empty.
            Set<String> matchBizDetailIds = new HashSet<>(0);
            Set<String> matchRuleDetailIds = new HashSet<>(0);
            if (Objects.equals(operationType, "update")) {
                String matchBizDetailIdsStr = getOperationVariable().get("matchBizDetailIds");
                if (StringUtils.isNotEmpty(matchBizDetailIdsStr)) {
                    matchBizDetailIds = SerializationUtils.fromJsonString(matchBizDetailIdsStr, Set.class);
                }
                String matchRuleDetailIdsStr = getOperationVariable().get("matchRuleDetailIds");
                if (StringUtils.isNotEmpty(matchRuleDetailIdsStr)) {
                    matchRuleDetailIds = SerializationUtils.fromJsonString(matchRuleDetailIdsStr, Set.class);
                }
            }
            for (DynamicObject info : dynamicObjects) {
                String detailid = info.getString("detailid");
                // On update, a detail whose id is not in matchBizDetailIds and that already has a
                // related bill number is skipped entirely, including the claim-type refresh below,
                // so its earlier match is kept.
                if (Objects.equals(operationType, "update")) {
                    //关联的追加更新
                    if (!matchBizDetailIds.contains(detailid)) {//存在上一版本的记录，直接跳过
                        if (StringUtils.isNotEmpty(info.getString("recedbillnumber"))) {
                            continue;
                        }
                    }
                }
                String billno = info.getString("billno");
                // A downloaded flag overrides the detail's own flag and marks the detail as
                // returned with iskdretflag 1. On the download path, only this branch tries to
                // match bills.
                String bankCheckFlagStr = detailBankCheckFlagMap.get(detailid);
                if (StringUtils.isNotEmpty(bankCheckFlagStr)) {
                    info.set("iskdretflag", "1");
                    logger.info("交易明细编码:" + billno + "下载回来的对账标识码为：" + bankCheckFlagStr);
                    info.set("bankcheckflag", bankCheckFlagStr);
                    dealDetailDataByCasBills(srcTarInfoList, payBillArr, agentBillArr, recBillArr, transDownBillArr, transHandleBillArr, transUpBillArr, info, true);
                } else {
                    // Without a downloaded flag no matching is attempted. A detail with no flag at
                    // all gets a generated one, so it is saved with a check flag.
                    String bankCheckFlag = info.getString("bankcheckflag");
                    logger.info("交易明细编码:" + billno + "对账标识码：" + bankCheckFlag);
                    if (StringUtils.isEmpty(bankCheckFlag)) {
                        //我们自己生成对账标识码
                        String genCode = GenBankcheckCode.genCode();
                        logger.info("交易明细编码:" + billno + "自己生成的对账标识码为：" + genCode);
                        info.set("bankcheckflag", genCode);
                    }
                }
                // Runs for every detail that was not skipped, matched or not, and may mark it
                // accounted when a related internal bill already exists.
                updateReceivedType(info);
            }
            // Details that are still not accounted after matching and updateReceivedType are the
            // only ones sent for rule-name write-back.
            Set<DynamicObject> writeRuleSet = Arrays.stream(dynamicObjects).filter(o -> !o.getString("receredtype").equals(ReceredtypeEnum.ACCOUNTED.getValue())).collect(Collectors.toSet());
            if (!writeRuleSet.isEmpty()) {
                writeBackTransDetailRuleName(writeRuleSet, operationType, matchRuleDetailIds);
            }
            // Details are saved before the relation lookup so that their ids exist for the tracker
            // query and for the relation rows.
            TmcDataServiceHelper.save(dynamicObjects);
            Set<DynamicObject> updateDetailSet;
            // For insert, every detail is new, so all of them get relations. Otherwise, details
            // that already have a target bill under either source entity are left out.
            if (!Objects.equals(operationType, "insert")) {
                //查询关联关系，需要重新建立的
                updateDetailSet = filterBillNeedCreateBotp(dynamicObjects);
            } else {
                updateDetailSet = Arrays.stream(dynamicObjects).collect(Collectors.toSet());
            }
            Set<String> billNos = updateDetailSet.stream().map(d -> d.getString("billno")).collect(Collectors.toSet());
            // The logged billnos are the details that may receive relation rows. A row is still
            // only written when srcTarInfoList holds a pair for that detail.
            logger.info("建立BOTP关系的明细编码为{}", billNos);
            saveDetailBizBotpSave(updateDetailSet, srcTarInfoList);
        } else {
            // Non-download path: only details that already carry a check flag and have no related
            // bill number are matched. Nothing generates flags or refreshes the claim type here.
            for (DynamicObject info : dynamicObjects) {
                String bankCheckFlagStr = info.getString("bankcheckflag");
                if (!StringUtils.isEmpty(bankCheckFlagStr)) {
                    if (StringUtils.isNotEmpty(info.getString("recedbillnumber"))) {
                        continue;
                    }
                    logger.info("交易明细编码:" + info.getString("billno") + ",内部金融或者列表侧进来的对账标识码为：" + bankCheckFlagStr);
                    dealDetailDataByCasBills(srcTarInfoList, payBillArr, agentBillArr, recBillArr, transDownBillArr, transHandleBillArr, transUpBillArr, info, false);
                }
            }
            logger.info("内部金融或者列表侧处理后的交易明细的集合newDetailSet数量为{}", dynamicObjects.length);
            // Details are saved even when none matched, so flag or claim changes made earlier in
            // the operation are persisted.
            TmcDataServiceHelper.save(dynamicObjects);
            //查询关联关系，需要重新建立的
            Set<DynamicObject> updateDetailSet = filterBillNeedCreateBotp(dynamicObjects);
            Set<String> billNos = updateDetailSet.stream().map(d -> d.getString("billno")).collect(Collectors.toSet());
            logger.info("内部金融或者列表侧建立BOTP关系的明细编码为{}", billNos);
            saveDetailBizBotpSave(updateDetailSet, srcTarInfoList);
        }
    }

    /**
     * Loads the bills of one type whose check flag is in the given set, combining the helper's
     * generic bill filter with its check-flag filters. A type with no entity key yields an empty
     * array without any query.
     */
    private DynamicObject[] getBills(MatchBizTypeEnum tMatchBizType, Set<String> bankcheckflagSet) {
        String tBillEntityKey = getBillEntityKey(tMatchBizType);
        if (tBillEntityKey == null) {
            return new DynamicObject[0];
        }
        QFilter billFilter = AutoMatchHelper.getBillFilter(tMatchBizType, true);
        // When the helper returns a base check-flag filter, the set filter is ANDed onto it;
        // otherwise the set filter is used alone.
        QFilter bankcheckflagFilter = AutoMatchHelper.getBankCheckFlagFilter(tMatchBizType, false);
        if (bankcheckflagFilter != null) {
            bankcheckflagFilter.and(AutoMatchHelper.getBankCheckFlagFilter(tMatchBizType, bankcheckflagSet));
        } else {
            bankcheckflagFilter = AutoMatchHelper.getBankCheckFlagFilter(tMatchBizType, bankcheckflagSet);
        }
        // The requested fields are the type-specific list from getBillField followed by the
        // helper's match fields for that entity.
        String billMatchField = String.join(",", AutoMatchHelper.getBillFieldList(tBillEntityKey));
        String billField = this.getBillField(tBillEntityKey);
        return BusinessDataServiceHelper.load(tBillEntityKey, String.join(",", billField, billMatchField), new QFilter[]{billFilter, bankcheckflagFilter});
    }

    /**
     * Returns the fields that the matchers and dealData read for each known entity, including
     * entry fields for the types matched on entry rows.
     */
    private String getBillField(String tBillEntityKey) {
        if ("cas_paybill".equals(tBillEntityKey)) {
            return "id,billno,billtype,acttradedate,bankcheckflag,actpayamt,paydate,dpcurrency,payeracctbank";
        } else if ("cas_agentpaybill".equals(tBillEntityKey)) {
            return "id,billno,billtype,acttradedate,bankcheckflag,payamount,paytime,dpcurrency,payeracctbank,entry,entry.e_bankcheckflag,entry.e_encryptamount,entry.e_paytime";
        } else if ("fca_transdownbill".equals(tBillEntityKey)) {
            return "id,billno,currency,accountbank,entrys.transamt,entrys.bankcheckflag";
        } else if ("ifm_transhandlebill".equals(tBillEntityKey)) {
            return "id,billno,currency,agentpayeraccount,actpayamt,beibankcheckflag";
        } else if ("cas_recbill".equals(tBillEntityKey)) {
            return "id,billno,acttradedate,bankcheckflag,payeedate,actrecamt,accountbank";
        } else if ("fca_transupbill".equals(tBillEntityKey)) {
            return "id,billno,currency,accountbank,entrys.transamt,entrys.bankcheckflag";
        } else {
            // An entity not listed above falls back to every property name in its metadata, joined
            // with commas.
            return EntityMetadataCache.getDataEntityType(tBillEntityKey).getProperties().stream().map(o -> o.getName()).collect(Collectors.joining(","));
        }
    }

    /**
     * Maps the match type to its bill entity. Any type other than the six listed returns null,
     * which getBills turns into an empty result.
     */
    private String getBillEntityKey(MatchBizTypeEnum tMatchBizType) {
        if (MatchBizTypeEnum.PAY == tMatchBizType) {
            return "cas_paybill";
        } else if (MatchBizTypeEnum.AGENTPAY == tMatchBizType) {
            return "cas_agentpaybill";
        } else if (MatchBizTypeEnum.TRANSDOWN == tMatchBizType) {
            return "fca_transdownbill";
        } else if (MatchBizTypeEnum.TRANSHANDLE == tMatchBizType) {
            return "ifm_transhandlebill";
        } else if (MatchBizTypeEnum.REC == tMatchBizType) {
            return "cas_recbill";
        } else if (MatchBizTypeEnum.TRANSUP == tMatchBizType) {
            return "fca_transupbill";
        } else {
            return null;
        }
    }

    /**
     * Tries the bill types in a fixed order and stops at the first match. For a positive debit
     * amount the order is transfer-down, payment, fund-transfer, then agent-payment. If the debit
     * is not positive or nothing matched, a positive credit amount tries transfer-up, then
     * receipt. isFromDownLoad is not read here.
     */
    private void dealDetailDataByCasBills(List<Pair<String ,Long>> srcTarInfoList, DynamicObject[] payBillArr, DynamicObject[] agentBillArr, DynamicObject[] recBillArr, DynamicObject[] transDownBillArr, DynamicObject[] transHandleBillArr, DynamicObject[] transUpBillArr, DynamicObject info, Boolean isFromDownLoad) {
        String bankCheckFlagStr = info.getString("bankcheckflag");
        Object value = info.get("accountbank");
        // accountbank and currency may hold either a raw id or a loaded object. Any other value,
        // including null, leaves the id at 0, and that 0 is then compared with the bill's id.
        Long id = 0L;
        if (value instanceof Long) {
            id = (Long) value;
        } else if (value instanceof DynamicObject) {
            id = ((DynamicObject) value).getLong("id");
        }
        Long accountbankId = id;
        value = info.get("currency");
        id = 0L;
        if (value instanceof Long) {
            id = (Long) value;
        } else if (value instanceof DynamicObject) {
            id = ((DynamicObject) value).getLong("id");
        }
        Long currencyId = id;
        logger.info("bankcheckflag:" + bankCheckFlagStr + ",accountbankId:" + accountbankId + ",currencyId:" + currencyId);
        // A debit such as 12.50 means money went out, so only pay-side bills are searched. Amounts
        // are compared with compareTo, so 12.5 and 12.50 count as equal.
        if (info.getBigDecimal("debitamount").compareTo(Constants.ZERO) > 0) {
            BigDecimal amount = info.getBigDecimal("debitamount");
            //获取下拨单
            DynamicObject tTransDownBill = getTransDownEntryData(transDownBillArr, bankCheckFlagStr, amount, accountbankId, currencyId);
            if (!ObjectUtils.isEmpty(tTransDownBill)) {
                // The entry key tells dealData which entry collection and flag field hold this
                // detail's check flag, so it can find the matched entry id.
                tTransDownBill = dealData(srcTarInfoList, info, tTransDownBill, "entrys.bankcheckflag", true);
                transDownBillList.add(tTransDownBill);
                return;
            }
            //获取匹配的付款单
            DynamicObject payBillDO = Arrays.stream(payBillArr).filter(o -> bankCheckFlagStr.equals(o.getString("bankcheckflag"))
                    && amount.compareTo(o.getBigDecimal("actpayamt")) == 0
                    && Long.compare(currencyId,o.getLong("dpcurrency.id")) == 0
                    && Long.compare(accountbankId, o.getLong("payeracctbank.id")) == 0).findFirst().orElse(null);
            if (!ObjectUtils.isEmpty(payBillDO)) {
                payBillDO = dealData(srcTarInfoList, info, payBillDO, null, true);
                payBillList.add(payBillDO);
                return;
            }
            //银行存款资金调拨
            DynamicObject tTransHandleBill = getTransHandleData(transHandleBillArr, bankCheckFlagStr, amount, accountbankId, currencyId);
            if (!ObjectUtils.isEmpty(tTransHandleBill)) {
                tTransHandleBill = dealData(srcTarInfoList, info, tTransHandleBill, null, true);
                transHandleBillList.add(tTransHandleBill);
                return;
            }
            //循环生单付款单
            String encodeAmountStr = AmountHelper.encodeAmount(amount);
            DynamicObject agentPayBillDo = getAgentEntryData(agentBillArr, bankCheckFlagStr
                    , encodeAmountStr , accountbankId , currencyId);
            if (!ObjectUtils.isEmpty(agentPayBillDo)) {
                agentPayBillDo = dealData(srcTarInfoList, info, agentPayBillDo, "entry.e_bankcheckflag", true);
                agentPayBillList.add(agentPayBillDo);
                return;
            }
        }

        // Also reached when a positive debit found no pay-side bill, so a detail with both amounts
        // positive can still match a receipt-side bill.
        if (info.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal amount = info.getBigDecimal("creditamount");
            //获取上调单
            DynamicObject tTransUpBill = getTransUpEntryData(transUpBillArr, bankCheckFlagStr, amount, accountbankId, currencyId);
            if (!ObjectUtils.isEmpty(tTransUpBill)) {
                tTransUpBill = dealData(srcTarInfoList, info, tTransUpBill, "entrys.bankcheckflag", false);
                transUpBillList.add(tTransUpBill);
                return;
            }
            //获取匹配的收款单
            DynamicObject recBillDo = Arrays.stream(recBillArr).filter(o -> bankCheckFlagStr.equals(o.getString("bankcheckflag"))
                    && amount.compareTo(o.getBigDecimal("actrecamt")) == 0
                    && Long.compare(currencyId,o.getLong("currency.id")) == 0
                    && Long.compare(accountbankId, o.getLong("accountbank.id")) == 0).findFirst().orElse(null);
            if (!ObjectUtils.isEmpty(recBillDo)) {
                recBillDo = dealData(srcTarInfoList, info, recBillDo, null, false);
                recBillList.add(recBillDo);
            }
        }
    }

    /**
     * Returns the first agent-payment bill whose header account and currency match and that has at
     * least one entry with the same check flag and encoded amount. dealData later finds which
     * entry it was.
     */
    private DynamicObject getAgentEntryData(DynamicObject[] agentBillArr, String bankCheckFlagStr, String encodeAmountStr, Long accountbankId, Long currencyId) {
        return Arrays.stream(agentBillArr).filter(agentBill -> {
            if (Long.compare(accountbankId, agentBill.getLong("payeracctbank.id")) == 0
                    && Long.compare(currencyId,agentBill.getLong("dpcurrency.id")) == 0) {
                return agentBill.getDynamicObjectCollection("entry").stream().anyMatch(entry -> bankCheckFlagStr.equals(entry.getString("e_bankcheckflag"))
                        && encodeAmountStr.equals(entry.getString("e_encryptamount"))
                );
            }
            return false;
        }).findFirst().orElse(null);
    }

    /**
     * A transfer-up bill matches on its header account and currency plus any entry in entrys that
     * carries the flag and an equal transamt. The first such bill in load order wins.
     */
    private DynamicObject getTransUpEntryData(DynamicObject[] tBillArr, String bankCheckFlagStr, BigDecimal amount, Long accountbankId, Long currencyId) {
        return Arrays.stream(tBillArr).filter(tBill -> {
            if (Long.compare(accountbankId, tBill.getLong("accountbank.id")) == 0
                    && Long.compare(currencyId,tBill.getLong("currency.id")) == 0) {
                return tBill.getDynamicObjectCollection("entrys").stream().anyMatch(entry -> bankCheckFlagStr.equals(entry.getString("bankcheckflag"))
                        && amount.compareTo(entry.getBigDecimal("transamt")) == 0
                );
            }
            return false;
        }).findFirst().orElse(null);
    }


    /**
     * Uses the same matching rule as getTransUpEntryData, applied to the transfer-down array.
     */
    private DynamicObject getTransDownEntryData(DynamicObject[] tBillArr, String bankCheckFlagStr, BigDecimal amount, Long accountbankId, Long currencyId) {
        return Arrays.stream(tBillArr).filter(tBill -> {
            if (Long.compare(accountbankId, tBill.getLong("accountbank.id")) == 0
                    && Long.compare(currencyId,tBill.getLong("currency.id")) == 0) {
                return tBill.getDynamicObjectCollection("entrys").stream().anyMatch(entry -> bankCheckFlagStr.equals(entry.getString("bankcheckflag"))
                        && amount.compareTo(entry.getBigDecimal("transamt")) == 0
                );
            }
            return false;
        }).findFirst().orElse(null);
    }

    /**
     * Fund-transfer bills carry the flag and amount on the header, so all four conditions are
     * checked on the bill itself, with the account taken from agentpayeraccount.
     */
    private DynamicObject getTransHandleData(DynamicObject[] tBillArr, String bankCheckFlagStr, BigDecimal amount, Long accountbankId, Long currencyId) {
        return Arrays.stream(tBillArr).filter(tBill -> {
            if (Long.compare(accountbankId, tBill.getLong("agentpayeraccount.id")) == 0
                    && Long.compare(currencyId,tBill.getLong("currency.id")) == 0
                    && bankCheckFlagStr.equals(tBill.getString("beibankcheckflag"))
                    && amount.compareTo(tBill.getBigDecimal("actpayamt")) == 0
            ) {
                return true;
            }
            return false;
        }).findFirst().orElse(null);
    }

    /**
     * 数据处理（匹配数据源）
     *
     * @param info        交易明细
     * @param billObj     资金单据
     * @param billEntryKey 分录关键字
     * @param isPay       是否付
     * @return 变更后的资金单据数据
     */
    private DynamicObject dealData(List<Pair<String ,Long>> srcTarInfoList, DynamicObject info, DynamicObject billObj, String billEntryKey, boolean isPay) {
        // The bill's entity name becomes recedbilltype and also prefixes the srcTarInfoList key,
        // which saveDetailBizBotpSave compares against entity names.
        String billType = billObj.getDataEntityType().getName();
        //设置关联单据编码
        info.set("recedbillnumber", billObj.getString("billno"));
        info.set("recedbilltype", billType);//设置关联的单据
        //匹配的金额
        String amountProp = null;
        if (isPay) {
            amountProp = "debitamount";
        } else {
            amountProp = "creditamount";
        }
        // For entry-based types, billEntryKey is a path such as entrys.bankcheckflag. The part
        // before the dot names the collection, the part after names the flag field, and the first
        // entry with the detail's flag supplies the entry id. For bills matched on the header, the
        // id stays null.
        Long billEntryId = null;
        if (billEntryKey != null) {
            String[] billEntrys = billEntryKey.split("\\.");
            if (billEntrys.length > 1) {
                billEntryId = billObj.getDynamicObjectCollection(billEntrys[0])
                        .stream()
                        .filter(o -> info.getString("bankcheckflag").equals(o.getString(billEntrys[1])))
                        .map(o -> o.getLong("id")).findFirst().orElse(null);
            }
        }
        AutoMatchHelper.setRecedBillEntry(info, billType, billObj.getString("billno"), billObj.getLong("id"), billEntryId, null, info.getBigDecimal(amountProp));
        info.set("receredway", ReceredWayEnum.BEIPAY.getValue()); //认领方式
        info.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());//交易类型-已认领
        // The key is the entity name followed by the detail billno, for example cas_paybill plus
        // the detail number, paired with the bill id.
        srcTarInfoList.add(Pair.of(billType+info.getString("billno"),billObj.getLong("id")));
        //设置实际交易时间给实际日期
        if (billObj.getDataEntityType().getProperties().stream().anyMatch(o -> "acttradedate".equals(o.getName()))) {
            billObj.set("acttradedate", info.getDate("bizdate"));
        }
        // Both helper calls receive the amount taken from debitamount or creditamount, chosen by
        // isPay. The changed bill is returned to the caller, which adds it to the list that
        // afterProcess saves.
        MatchAmountDealHelper.matchManyToOne(billObj, isPay ? "pay" : "rec", info.getBigDecimal(amountProp), billType);
        MatchAmountDealHelper.matchManyToOne(billObj, billType, info.getBigDecimal(amountProp), billEntryId);
        return billObj;
    }



    /**
     * Keys the details by id and asks the tracker for target bills of those ids under the
     * bei_intelpay and bei_intelrec source entities. It returns the details that have no non-empty
     * target list under either. Ids must be unique, since toMap rejects duplicate keys.
     */
    private Set<DynamicObject> filterBillNeedCreateBotp(DynamicObject[] dynamicObjects) {
        Map<Long,DynamicObject> dynamicObjectsMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(k->k.getLong("id"),v->v));
        Map<Long, List<BFRow>> payTargetBills = BFTrackerServiceHelper.findDirtTargetBills("bei_intelpay", dynamicObjectsMap.keySet().toArray(new Long[0]));
        Map<Long, List<BFRow>> recTargetBills = BFTrackerServiceHelper.findDirtTargetBills("bei_intelrec", dynamicObjectsMap.keySet().toArray(new Long[0]));
        Set<Long> collect = payTargetBills.entrySet().stream().filter(o -> o.getValue().size() > 0).map(Map.Entry::getKey).collect(Collectors.toSet());
        collect.addAll(recTargetBills.entrySet().stream().filter(o -> o.getValue().size() > 0).map(Map.Entry::getKey).collect(Collectors.toSet()));
        // The result is a set built from the map values, so the original array order is not kept.
        return dynamicObjectsMap.entrySet().stream().filter(o -> !collect.contains(o.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
    }

    /**
     * Outside update, every given detail is written back; on update, only those whose detail id is
     * in matchRuleDetailIds. Any exception from the write-back is logged and processing continues.
     */
    private void writeBackTransDetailRuleName(Set<DynamicObject> detailSets, String operationType, Set<String> matchRuleDetailIds) {
        List<DynamicObject> collect = detailSets.stream().filter(info -> !Objects.equals(operationType, "update") || matchRuleDetailIds.contains(info.getString("detailid"))).collect(Collectors.toList());
        try {
            RecPayRuleHelper.asynRecPayRuleWriteByDetailAndType(collect);
        } catch (Exception e) {
            //异步异常不影响主流程
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Groups the match pairs into relation rows per database route and target entity, then saves
     * each route's rows in its own new transaction. Nothing is written when either input is empty.
     */
    private void saveDetailBizBotpSave(Set<DynamicObject> newDetailSet, List<Pair<String ,Long>> srcTarInfoList) {
        if (newDetailSet.size() > 0 && srcTarInfoList.size() > 0) {
            List<Pair<DBRoute, Map<String, List<Pair<Long, Long>>>>> result = new ArrayList<>(2);
            Map<DBRoute, List<String>> tEntityMap = new HashMap<>(2);
            tEntityMap.put(DBRouteConst.cas, Arrays.asList("cas_paybill", "cas_agentpaybill", "cas_recbill"));
            tEntityMap.put(DBRouteConst.TMC, Arrays.asList("fca_transupbill", "fca_transdownbill", "ifm_transhandlebill"));
            for (Map.Entry<DBRoute, List<String>> tEntityEntry : tEntityMap.entrySet()) {
                Map<String, List<Pair<Long, Long>>> tEntry = new HashMap<>(10);
                for (String tEntity : tEntityEntry.getValue()) {
                    List<Pair<Long, Long>> tEntrySrcTarBotpIdList = new ArrayList<>(10);
                    srcTarInfoList.forEach(srcTarBotpPair -> {
                        // A pair belongs to tEntity when its key equals tEntity plus a detail's
                        // billno, and the first such detail supplies the source id. For example,
                        // key cas_recbill plus a detail billno with bill id 5 becomes the pair of
                        // that detail's id and 5 under cas_recbill. A null or 0 id adds nothing.
                        Long payDetailId = newDetailSet.stream().filter(o -> srcTarBotpPair.getLeft().equals(tEntity + o.getString("billno"))).map(o -> o.getLong("id")).findFirst().orElse(null);
                        if (payDetailId != null && payDetailId != 0) {
                            tEntrySrcTarBotpIdList.add(Pair.of(payDetailId, srcTarBotpPair.getRight()));
                        }
                    });
                    if(!tEntrySrcTarBotpIdList.isEmpty()){
                        tEntry.put(tEntity, tEntrySrcTarBotpIdList);
                    }
                }
                if(!tEntry.isEmpty()){
                    result.add(Pair.of(tEntityEntry.getKey(), tEntry));
                }
            }
            for (Pair<DBRoute, Map<String, List<Pair<Long, Long>>>> saveresult : result) {
                // requiresNew runs each route's relation inserts in a transaction separate from
                // the surrounding operation.
                try( final TXHandle tx = TX.requiresNew() ) {
                    for (Map.Entry<String, List<Pair<Long, Long>>> saveEntry : saveresult.getValue().entrySet()) {
                        CasBotpHelper.batchSaveRelation(saveresult.getLeft(), getSourceEntityKey(saveEntry.getKey()), saveEntry.getKey(), saveEntry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Receipt and transfer-up targets hang under the bei_intelrec source entity. Every other name,
     * including an unknown one, falls under bei_intelpay.
     */
    private String getSourceEntityKey(String entityKey) {
        if (Arrays.asList("cas_recbill", "fca_transupbill").contains(entityKey)) {
            return "bei_intelrec";
        }
        return "bei_intelpay";
    }

    /**
     * Persists the bills that dealData modified: the cash bills in one new transaction and the
     * transfer bills in a second. The lists are not cleared here.
     */
    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        try( final TXHandle tx = TX.requiresNew() ) {
            if(!payBillList.isEmpty()){
                TmcDataServiceHelper.save(this.payBillList.toArray(new DynamicObject[payBillList.size()]));
            }
            if(!agentPayBillList.isEmpty()){
                TmcDataServiceHelper.save(this.agentPayBillList.toArray(new DynamicObject[agentPayBillList.size()]));
            }
            if(!recBillList.isEmpty()){
                TmcDataServiceHelper.save(this.recBillList.toArray(new DynamicObject[recBillList.size()]));
            }
        }
        try( final TXHandle tx = TX.requiresNew() ) {
            if(!transUpBillList.isEmpty()){
                TmcDataServiceHelper.save(this.transUpBillList.toArray(new DynamicObject[transUpBillList.size()]));
            }
            if(!transDownBillList.isEmpty()){
                TmcDataServiceHelper.save(this.transDownBillList.toArray(new DynamicObject[transDownBillList.size()]));
            }
            if(!transHandleBillList.isEmpty()){
                TmcDataServiceHelper.save(this.transHandleBillList.toArray(new DynamicObject[transHandleBillList.size()]));
            }
        }
    }

    /**
     * Sets the claim type to accounted and isdowntobankstate to '1' when a related internal bill
     * already exists for this detail. A detail with no company returns at once.
     */
    private void updateReceivedType(DynamicObject detail) {
        String bankCheckFlag = detail.getString("bankcheckflag");
        Long currencyId = null;
        Long bankAccountId = null;
        Long companyId = null;
        if (detail.get("company") != null) {
            if (detail.get("company") instanceof Long) {
                companyId = detail.getLong("company");
            } else if (detail.get("company") instanceof DynamicObject) {
                DynamicObject company = detail.getDynamicObject("company");
                companyId = company.getLong("id");
            }
        }
        //如果一个主体都没有必然无对应单据
        if(companyId == null){
            return;
        }
        if (detail.get("currency") != null) {
            if (detail.get("currency") instanceof Long) {
                currencyId = detail.getLong("currency");
            } else if (detail.get("currency") instanceof DynamicObject) {
                DynamicObject currency = detail.getDynamicObject("currency");
                currencyId = currency.getLong("id");
            }
        }
        if (detail.get("accountbank") != null) {
            if (detail.get("accountbank") instanceof Long) {
                bankAccountId = detail.getLong("accountbank");
            } else if (detail.get("accountbank") instanceof DynamicObject) {
                DynamicObject bankAccount = detail.getDynamicObject("accountbank");
                bankAccountId = bankAccount.getLong("id");
            }
        }

        String oppBankNumber = detail.getString("oppbanknumber");
        BigDecimal creditAmount = detail.getBigDecimal("creditamount");
        BigDecimal debitAmount = detail.getBigDecimal("debitamount");
        String oppUnit = detail.getString("oppunit");
        boolean isExists = false;
        // A zero debit queries fund-transfer bills by the credit amount and the counterparty
        // account number. Any other debit, including null, queries payment bills by check flag,
        // debit amount, org and payee name.
        if(debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) == 0) {
            boolean isBookifm = getParameterBoolean(companyId, "is_book_ifm");
            boolean cs1047 = getParameterBoolean(companyId, "cs1047");
            // isIfm holds when is_book_ifm is off or cs1047 is on. For example, is_book_ifm true
            // with cs1047 false skips the query and leaves the detail unchanged.
            boolean isIfm = !isBookifm || cs1047;
            if (isIfm) {
                QFilter qFilter = new QFilter("billstatus","<>","A");
                if(currencyId != null){
                    qFilter.and(new QFilter("currency","=",currencyId));
                }
                qFilter.and("paidstatus", "<>", "C");
                qFilter.and("transtype", "=", "14");
                qFilter.and(new QFilter("actpayamt", "=", creditAmount));
                qFilter.and(new QFilter("agentpayeraccount.bankaccountnumber", "=", oppBankNumber));
                if (bankAccountId != null) {
                    qFilter.and(new QFilter("payeracctbank.id", "=", bankAccountId));
                }
                isExists = QueryServiceHelper.exists("ifm_transhandlebill", new QFilter[]{qFilter});
            }
        }else{
            boolean isBookInner = getParameterBoolean(companyId, "is_book_inner");
            if (isBookInner) {
                // Payment bills in status A or G are excluded, and the query runs only when
                // is_book_inner is on for the company.
                QFilter qFilter = new QFilter("billstatus", "not in", Arrays.asList("A", "G"));
                qFilter.and("bankcheckflag", "=", bankCheckFlag);
                qFilter.and(new QFilter("actpayamt", "=", debitAmount));
                if(companyId != null){
                    qFilter.and(new QFilter("org", "=", companyId));
                }
                qFilter.and(new QFilter("payeename", "=", oppUnit));
                isExists = QueryServiceHelper.exists("cas_paybill", new QFilter[]{qFilter});
            }
        }
        if (isExists) {
            //交易类型
            detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());//已认领
            detail.set("isdowntobankstate", '1');
        }
    }

    /**
     * Reads an app parameter for the org from the cache. Null counts as false, a Boolean is used
     * as is, and any other value is true only when it equals the string true.
     */
    private static boolean getParameterBoolean(long orgId, String key) {
        AppParam appParam = new AppParam(TmcAppEnum.CAS.getId(), "08", orgId, 0L);
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (boolean) value;
        }
        return "true".equals(value);
    }

}
