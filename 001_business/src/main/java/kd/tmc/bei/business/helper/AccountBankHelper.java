/*
 * Decides, per bank account and bank function, whether an online bank query may run over a date
 * range given the account's predicted opening date, then runs transaction-detail and e-receipt
 * downloads to match. The computer overloads check only accounts whose company has parameter
 * bei008 on. They read the enabled function entry and set permit when the predicted date is after
 * the end date, or change when it is after the start date. downTransDetailsSync and downReceipt
 * refuse permit accounts with an error, start change accounts at the predicted date and query the
 * rest over the full range. Problems come back as OperateErrorInfo.
 */
package kd.tmc.bei.business.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.ebservice.EBDetailQueryService;
import kd.tmc.bei.business.ebservice.EBReceiptQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.DetailQueryParam;
import kd.tmc.bei.business.opservice.param.ReceiptQueryParam;
import kd.tmc.bei.business.opservice.result.ElecReceiptResult;
import kd.tmc.bei.business.opservice.result.TransDetailResult;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AccountBankHelper {

    /**
     * Single-account check. The result starts with neither flag and no predicted date, and stays
     * so when the parameter is off or no enabled entry has this function with the bank interface
     * set.
     */
    public static AccountPredictDateResult computer(String bankFunction, long compId, long accountId, Date startDate, Date endDate) {
        //默认不开启
        AccountPredictDateResult result = new AccountPredictDateResult(bankFunction, compId, accountId, startDate, endDate);
        //判断是否开启预计开通日期参数
        if (!isOpenBeiPredictDate(compId)) return result;

        // The query is flattened per entry row, so only rows enabled for this function count.
        String props = "id,name,bankaccountnumber,issetbankinterface,entry,entry.e_predictopendate";
        QFilter filter = new QFilter("id", "=", accountId).and("issetbankinterface", "=", "1").and("entry.e_enable", "=", "1")
                .and("entry.e_bankfunction", "=", bankFunction);

        DynamicObjectCollection objects = QueryServiceHelper.query("am_accountbank", props, filter.toArray());
        if (EmptyUtil.isEmpty(objects)) return result;

        // When several entries match, only the first row's predicted date is used.
        Date predictDate = objects.get(0).getDate("entry.e_predictopendate");
        if (null != predictDate) {
            predictDate = DateUtils.getDataFormat(predictDate, true);
            result.setPredictDate(predictDate);
            // Example with a range from day 1 to day 31: a predicted day 40 sets permit, day 15
            // sets change, and day 31 also sets change. Day 1 or earlier sets neither, because
            // after() is strict.
            if (predictDate.after(endDate)) {
                result.setPermit(true);
            } else if (predictDate.after(startDate)) {
                result.setChange(true);
            }
        }
        // The stored account is the query row, which holds only the queried fields; the early
        // returns leave it unset.
        result.setAccountBank(objects.get(0));
        return result;
    }

    /**
     * Takes company and id from the given account, then replaces the stored account with it, so
     * callers get the full object with fields such as bankaccountnumber even after an early
     * return.
     */
    public static AccountPredictDateResult computer(String bankFunction, DynamicObject accountBank, Date startDate, Date endDate) {
        AccountPredictDateResult result = computer(bankFunction, accountBank.getDynamicObject("company").getLong("id"), accountBank.getLong("id"), startDate, endDate);
        result.setAccountBank(accountBank);
        return result;
    }

    /**
     * Loads accounts through the cache with the fields that the batch overload and callers read;
     * results follow the loaded map's iteration order, not the order of the ids.
     */
    public static List<AccountPredictDateResult> computerByIds(String bankFunction, List<Long> accountBankIds, Date startDate, Date endDate) {
        String props = "id,name,company,bankaccountnumber";
        Map<Object, DynamicObject> objectMap = TmcDataServiceHelper.loadFromCache("am_accountbank", props, new QFilter("id", "in", accountBankIds).toArray());
        return computer(bankFunction, objectMap.values(), startDate, endDate);
    }

    public static AccountPredictDateResult computerById(String bankFunction, Long accountBankId, Date startDate, Date endDate) {
        // The id must load an account: with none, the result list is empty and get(0) throws.
        return computerByIds(bankFunction, Collections.singletonList(accountBankId), startDate, endDate).get(0);
    }

    public static List<AccountPredictDateResult> computer(String bankFunction, Collection<DynamicObject> accountBanks, Date startDate, Date endDate) {
        // One result per account, with both flags off by default.
        List<AccountPredictDateResult> results = accountBanks.stream().map(
                t -> new AccountPredictDateResult(bankFunction, startDate, endDate, t)).collect(Collectors.toList());

        // Each distinct company is checked once for the parameter; accounts of other companies
        // keep their default results.
        List<Long> openList = accountBanks.stream().map(t -> t.getDynamicObject("company").getLong("id")).distinct().
                filter(AccountBankHelper::isOpenBeiPredictDate).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(openList)) return results;

        List<DynamicObject> filterBanks = accountBanks.stream().filter(t -> openList.contains(t.getDynamicObject("company").getLong("id"))).collect(Collectors.toList());
        List<Long> accountIds = filterBanks.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
        // Results are indexed by account id for the remaining accounts; Collectors.toMap throws
        // IllegalStateException if two accounts share an id.
        Map<Long, AccountPredictDateResult> resultMap = results.stream().filter(t -> accountIds.contains(t.getAccountId())).collect(Collectors.toMap(AccountPredictDateResult::getAccountId, Function.identity()));

        String props = "id,issetbankinterface,entry,entry.e_predictopendate";
        QFilter filter = new QFilter("id", "in", accountIds).and("issetbankinterface", "=", "1").and("entry.e_enable", "=", "1")
                .and("entry.e_bankfunction", "=", bankFunction);

        // One row per matching entry, so an account without an enabled entry for this function
        // gets no row and keeps its defaults.
        DynamicObjectCollection objects = QueryServiceHelper.query("am_accountbank", props, filter.toArray());
        if (EmptyUtil.isEmpty(objects)) return results;

        for (DynamicObject accountObj : objects) {
            Date predictDate = accountObj.getDate("entry.e_predictopendate");
            if (null != predictDate) {
                AccountPredictDateResult result = resultMap.get(accountObj.getLong("id"));
                predictDate = DateUtils.getDataFormat(predictDate, true);
                result.setPredictDate(predictDate);
                // Same rule as the single-account check: after the end date sets permit, otherwise
                // after the start date sets change.
                if (predictDate.after(endDate)) {
                    result.setPermit(true);
                } else if (predictDate.after(startDate)) {
                    result.setChange(true);
                }
            }

        }
        return results;
    }

    /**
     * Reads the boolean parameter bei008 of the BEI application for the company; the batch
     * overload calls it once per distinct company.
     */
    public static boolean isOpenBeiPredictDate(long compId) {
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(), compId, "bei008");

    }

    /**
     * Splits the accounts by the QUERY function check into three groups handled differently.
     * Errors are returned in group order: change accounts first, then normal ones, then permit
     * ones.
     */
    public static List<OperateErrorInfo> downTransDetailsSync(List<DynamicObject> accountBanks, Date startDate, Date endDate) {
        List<AccountPredictDateResult> results = computer(BankFuncEnum.QUERY.getValue(), accountBanks, startDate, endDate);

        // Each change account is queried alone, since its start date is its own predicted date;
        // the end date stays the same.
        List<OperateErrorInfo> errorInfoList = results.stream().filter(AccountPredictDateResult::isChange).map(t ->
                doDownTransDetails(Collections.singletonList(t.getAccountBank()), t.getPredictDate(), endDate))
                .flatMap(Collection::stream).collect(Collectors.toList());

        // Accounts with neither flag share one query over the full range; when the parameter is
        // off, that is every account.
        List<DynamicObject> normalList = results.stream().filter(t -> !t.isPermit() && !t.isChange()).map(AccountPredictDateResult::getAccountBank).collect(Collectors.toList());

        if (!normalList.isEmpty()) {
            List<OperateErrorInfo> errorInfos = doDownTransDetails(normalList, startDate, endDate);
            if (!CollectionUtils.isEmpty(errorInfos)) errorInfoList.addAll(errorInfos);
        }

        List<AccountPredictDateResult> permitList = results.stream().filter(AccountPredictDateResult::isPermit).collect(Collectors.toList());

        if (!permitList.isEmpty()) {
            // Permit accounts are never queried; each gets an Error-level info naming its account
            // number and the predicted date as yyyy-MM-dd.
            List<OperateErrorInfo> errors = permitList.stream().map(t -> {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("当前%1$s银行账户设置的查询预计开通日期(%2$s)大于结束日期，不允许联机查询交易明细",
                        "AccountBankHelper_0", "tmc-bei-business"),
                        t.getAccountBank().getString("bankaccountnumber"), DateUtils.formatString(t.getPredictDate(), "yyyy-MM-dd")));
                operateErrorInfo.setPkValue(t.getAccountBank().getPkValue());
                return operateErrorInfo;
            }).collect(Collectors.toList());
            errorInfoList.addAll(errors);
        }

        return errorInfoList;
    }

    private static List<OperateErrorInfo> doDownTransDetails(List<DynamicObject> accountBanks, Date startDate, Date endDate) {
        // Primary keys are cast to Long, so accounts must carry Long keys.
        List<Long> idList = accountBanks.stream().map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
        DetailQueryParam detailQueryParam = new DetailQueryParam(null, startDate, endDate, idList, false);
        // Downloads details for all ids in one call and converts the result list into error infos
        // through ErrorInfoHelper.
        List<TransDetailResult> results = new EBDetailQueryService(detailQueryParam).downTransDetails();
        return ErrorInfoHelper.convertErrorInfos(results);
    }

    /**
     * Same three-way rule for one account under the RECEIPT function. It returns an Error-level
     * info when refused, the download's info when that fails, or null.
     */
    public static OperateErrorInfo downReceipt(DynamicObject accountBank, DynamicObject currency, Date startDate, Date endDate) {
        AccountPredictDateResult result = computer(BankFuncEnum.RECEIPT.getValue(), accountBank, startDate, endDate);
        if (result.isPermit()) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("当前%1$s银行账户设置的查询预计开通日期(%2$s)大于结束日期，不允许联机查询电子回单",
                    "AccountBankHelper_1", "tmc-bei-business"),
                    accountBank.getString("bankaccountnumber"), DateUtils.formatString(result.getPredictDate(), "yyyy-MM-dd")));
            operateErrorInfo.setPkValue(accountBank.getPkValue());
            return operateErrorInfo;
        } else if (result.isChange()) {
            return doDownReceipt(accountBank, currency, result.getPredictDate(), endDate);
        } else {
            return doDownReceipt(accountBank, currency, startDate, endDate);
        }
    }

    private static OperateErrorInfo doDownReceipt(DynamicObject accountBank, DynamicObject currency, Date startDate, Date endDate) {
        ReceiptQueryParam receiptQueryParam = new ReceiptQueryParam(accountBank, currency, startDate, endDate);
        ElecReceiptResult elecReceiptResult = new EBReceiptQueryService(receiptQueryParam).downReceipt();
        // A non-null result becomes an Error-level info carrying its message and the account id; a
        // null result makes this method return null.
        if (elecReceiptResult != null) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(elecReceiptResult.getErrMsg());
            operateErrorInfo.setPkValue(accountBank.getLong("id"));
            return operateErrorInfo;
        }
        return null;
    }
}
