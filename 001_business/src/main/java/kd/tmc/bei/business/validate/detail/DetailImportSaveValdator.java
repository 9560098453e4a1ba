/*
 * Checks imported bank transaction detail rows before they are saved, and records each failure on
 * the row through addErrorMessage. validate runs two batch queries up front: one for the bank ids
 * of configured settlement centres, and one for stored import records grouped by detailid. It then
 * walks the rows in order. Rows loaded from the database go to updateDataValidate and new rows go
 * to newDataValidate; every row then gets the amount, account bank, currency and settlement-centre
 * checks. A row can gather several messages, and the checkInterFace option switches the
 * bank-interface and settlement-centre checks.
 */
package kd.tmc.bei.business.validate.detail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DetailImportSaveValdator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds to the inherited list every data-entity field that validate and its helpers read,
        // apart from id.
        List<String> selector = super.getSelector();
        selector.add("receredtype");
        selector.add("claimnoticebillno");
        selector.add("isdowntobankstate");
        selector.add("bankcheckflag");
        selector.add("detailid");
        selector.add("billno");
        selector.add("creditamount");
        selector.add("debitamount");
        selector.add("company");
        selector.add("bizdate");
        selector.add("biztime");
        selector.add("isdownbankjournal");
        selector.add("ismatchereceipt");
        selector.add("accountbank");
        selector.add("currency");
        selector.add("oppbanknumber");
        return selector;
    }

    public void validate(final ExtendedDataEntity[] extendDetailDatas) throws KDBizException {

        Map<String,String> variables = getOption().getVariables();
        // Stays empty when the option is absent. Both empty and "true" turn on the interface and
        // settlement-centre checks; any other value, such as "false", skips them.
        String checkInterFace = "";
        if(variables.containsKey("checkInterFace")){
            checkInterFace = variables.get("checkInterFace");
        }

        // Only settings that name a settlement centre count. If the query returns no rows,
        // settlecenter stays null and the settlement-centre check below is skipped.
        QFilter settCenterSetting = new QFilter("settlecenter", "is not null",null);
        DynamicObjectCollection setCenterSettings = QueryServiceHelper.query("ifm_settcentersetting"
                , "settlecenter.id as settlecenter"
                , new QFilter[]{settCenterSetting} );
        Set<Long> settlecenter = null;
        if(EmptyUtil.isNoEmpty(setCenterSettings)){
            settlecenter = setCenterSettings.stream()
                    .map( s -> s.getLong("settlecenter"))
                    .collect(Collectors.toSet());
        }

        // Collects every non-blank serial number so that existing records can be fetched in one
        // query rather than one per row.
        List<Object> detailIds = Arrays.stream(extendDetailDatas)
                .map(ExtendedDataEntity::getDataEntity)
                .map(b -> b.get("detailid"))
                .filter(Objects::nonNull)
                .filter(c -> !c.toString().trim().isEmpty())
                .collect(Collectors.toList());
        DynamicObjectCollection prefDatas = QueryServiceHelper.query("bei_betransdetail_imp"
                , "id,detailid"
                ,new QFilter[]{new QFilter("detailid","in" , detailIds)});
        // Each key maps to every stored record with that serial. This can include the stored copy
        // of the row now being re-imported, which updateDataValidate tells apart by id.
        Map<Object, List<DynamicObject>> prefDatasMapping = prefDatas.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.get("detailid")));

        for (ExtendedDataEntity extendDetailData : extendDetailDatas) {
            DynamicObject dataEntity = extendDetailData.getDataEntity();
            // 本系统已存在相同流水号的数据，不允许导入
            boolean formDatabase = dataEntity.getDataEntityState().getFromDatabase();
            // A true flag means the entity was loaded from storage, so this import overwrites an
            // existing record.
            if(formDatabase){
                //修改导入校验
                updateDataValidate(extendDetailData,prefDatasMapping);
            }else{
                //新增导入校验
                newDataValidate(extendDetailData,prefDatasMapping);
            }

            // A null amount counts as zero. For example, credit 100 with debit null passes; credit
            // 100 with debit 50 fails; both null fails.
            BigDecimal creditAmt = Optional.ofNullable(dataEntity.getBigDecimal("creditamount")).orElse(BigDecimal.ZERO);
            BigDecimal debitAmt = Optional.ofNullable(dataEntity.getBigDecimal("debitamount")).orElse(BigDecimal.ZERO);
            // 收入金额、支出金额不能同时为0或者同时都有值
            if ((creditAmt.compareTo(BigDecimal.ZERO) == 0 && debitAmt.compareTo(BigDecimal.ZERO) == 0)
                    || (creditAmt.compareTo(BigDecimal.ZERO) != 0 && debitAmt.compareTo(BigDecimal.ZERO) != 0)) {
                addErrorMessage(extendDetailData, ResManager.loadKDString("收付款金额不合法的交易明细不能导入", "TransDetailImportNewOp_1", "tmc-bei-business", new Object[0]));
            }
            // 收款银行账户不能是虚拟银行，且银行对接未开通
            DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");
            long bankid = 0;
            long oppBankid = 0;
            if(EmptyUtil.isNoEmpty(accountBank)){
                // Reloads the referenced account with the fields read below: isvirtual,
                // issetbankinterface, the currency entries and bank.
                QFilter qFilter = new QFilter("id", "=", accountBank.getPkValue());
                accountBank = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                        "id,name,bankaccountnumber,isvirtual,issetbankinterface,currency,bank",
                        qFilter.toArray());
                boolean isvirtual = accountBank.getBoolean("isvirtual");
                if (isvirtual) {
                    addErrorMessage(extendDetailData, ResManager.loadKDString("银行账户【%s】的银行类别是虚拟银行，不能导入！", "TransDetailImportNewOp_2", "tmc-bei-business", new Object[]{accountBank.getString("bankaccountnumber")}));
                }
                if (EmptyUtil.isEmpty(checkInterFace) || "true".equals(checkInterFace)){
                    boolean issetBankInterface = accountBank.getBoolean("issetbankinterface");
                    if(issetBankInterface){
                        addErrorMessage(extendDetailData, ResManager.loadKDString("银行账户【%s】已开通银企接口，不能导入！", "TransDetailImportNewOp_3", "tmc-bei-business", new Object[]{accountBank.getString("bankaccountnumber")}));
                    }
                }

                // 币别需要跟当前的银行账户对应，才能导入
                DynamicObject currency = dataEntity.getDynamicObject("currency");
                DynamicObjectCollection accountCurrency = accountBank.getDynamicObjectCollection("currency");
                // Compares the row currency's number with each account currency entry's
                // fbasedataid.number. An empty result means the account does not hold that
                // currency.
                List<DynamicObject> diffCur = accountCurrency.stream().filter(s -> s.get("fbasedataid.number").equals(currency.getString("number"))).collect(Collectors.toList());
                if(diffCur.size() == 0){
                    addErrorMessage(extendDetailData, ResManager.loadKDString("填写的币别在对应银行账户中不存在，请先维护对应币别再引入。", "TransDetailImportNewOp_4", "tmc-bei-business", new Object[0]));
                }

                // bankid keeps 0 when the row has no account bank, and oppBankid likewise keeps 0
                // when no account matches the counterparty number.
                bankid = accountBank.getDynamicObject("bank").getLong("id");
            }

            // The counterparty's bank is found by looking up its account number in
            // bd_accountbanks. The row fails if either its own bank or the counterparty's bank id
            // is among the settlement-centre ids.
            if (EmptyUtil.isEmpty(checkInterFace) || "true".equals(checkInterFace)){
                String oppBankNumber = dataEntity.getString("oppbanknumber");
                if(EmptyUtil.isNoEmpty(oppBankNumber)){
                    QFilter oppAccountBankFilter = new QFilter("bankaccountnumber", "=" , oppBankNumber);
                    DynamicObject oppAccountBank = QueryServiceHelper.queryOne("bd_accountbanks","bank.id as bank"
                            , new QFilter[]{oppAccountBankFilter});
                    if(EmptyUtil.isNoEmpty(oppAccountBank)){
                        oppBankid = oppAccountBank.getLong("bank");
                    }
                }
                /*
                 * 引入交易明细时，收款和付款账户的开户行不能为已启用的结算中心。
                 * */
                if(settlecenter != null && (settlecenter.contains(bankid) || settlecenter.contains(oppBankid))){
                    addErrorMessage(extendDetailData, ResManager.loadKDString("引入的交易明细的付款账户或收款账户任何一方的开户行都不能是已启用的结算中心。", "TransDetailImportNewOp_6", "tmc-bei-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Blocks overwriting a stored row that has already moved on in processing. The row is blocked
     * if it is recorded, has a claim notice, has been pushed to a statement, has been downloaded
     * to the journal, or is matched to an e-receipt. Each state adds its own message. It also
     * blocks the row when another stored record shares its serial.
     */
    private void updateDataValidate(ExtendedDataEntity extendDetailData,Map<Object, List<DynamicObject>> prefDatasMapping){

        DynamicObject detailData = extendDetailData.getDataEntity();

        //判断是否已入账，入账后不能导入
        String receredType = detailData.getString("receredtype");
        if(ReceredTypeEnum.RECERED.getValue().equals(receredType)){
           addErrorMessage(extendDetailData, ResManager.loadKDString("数据不允许被覆盖，该交易明细数据已入账。", "TransDetailImportNewOp_8", "tmc-bei-business", new Object[0]));
        }

        //判断是否已生成收款认领通知单，是则不能导入
        String claimNotice = detailData.getString("claimnoticebillno");
        if(StringUtils.isNotEmpty(claimNotice)){
            addErrorMessage(extendDetailData, ResManager.loadKDString("数据不允许被覆盖，该交易明细数据已存在收款认领通知。", "TransDetailImportNewOp_9", "tmc-bei-business", new Object[0]));
        }

        //判断是否已生成银行对账单，存在则不能导入
        boolean isDownloadToBankState = detailData.getBoolean("isdowntobankstate");
        if(isDownloadToBankState){
            addErrorMessage(extendDetailData, ResManager.loadKDString("数据不允许被覆盖，该交易明细数据已下推对账单。", "TransDetailImportNewOp_10", "tmc-bei-business", new Object[0]));
        }

        //是否已下载到日记账，是则不能导入
        boolean isDownBankJournal = detailData.getBoolean("isdownbankjournal");
        if(isDownBankJournal){
            addErrorMessage(extendDetailData, ResManager.loadKDString("数据不允许被覆盖，该交易明细数据已下载到日记账。", "TransDetailImportNewOp_13", "tmc-bei-business", new Object[0]));
        }

        //判断是否已匹配了电子回单，是则不能导入
        boolean isMatchEreceipt = detailData.getBoolean("ismatchereceipt");
        if(isMatchEreceipt){
            addErrorMessage(extendDetailData, ResManager.loadKDString("数据不允许被覆盖，该交易明细数据已匹配电子回单。", "TransDetailImportNewOp_15", "tmc-bei-business", new Object[0]));
        }

        String detailId = detailData.getString("detailid");
        if(prefDatasMapping.containsKey(detailId)){ // 是否是同一流水号的数据
            // The row's own id is left out of the duplicate test. For example, if stored ids 5 and
            // 9 both carry serial X and row 5 is re-imported, id 9 differs, so the row fails.
            boolean isSameBillno = prefDatasMapping.get(detailId).stream()
                    .anyMatch(item -> item.getLong("id") != detailData.getLong("id"));
            if(isSameBillno){
                String errMsg = String.format(ResManager.loadKDString("已存在相同流水号（%s）数据，为保证数据唯一，本条数据引入失败","TransDetailImportNewOp_7","tmc-bei-business", new Object[0])
                        , detailId);
                addErrorMessage(extendDetailData,errMsg);
            }
        }
    }

    /**
     * For a new row, any stored record with the same serial rejects it.
     */
    private void newDataValidate(ExtendedDataEntity extendDetailData,Map<Object, List<DynamicObject>> prefDatasMapping){

        DynamicObject detailData = extendDetailData.getDataEntity();

        Object detailId = detailData.get("detailid");
        // A blank serial skips the check; this matches the filter used when the lookup keys were
        // gathered.
        if( null != detailId && !detailId.toString().trim().isEmpty()){ //流水号
            boolean exists = prefDatasMapping.containsKey(detailId);
            if(exists){
                String errMsg = String.format(ResManager.loadKDString("已存在相同流水号（%s）数据，为保证数据唯一，本条数据引入失败","TransDetailImportNewOp_7","tmc-bei-business", new Object[0]),detailId);
                addErrorMessage(extendDetailData,errMsg);
            }
        }
    }
}
