/*
 * Answers bank balance queries from stored bei_bankbalance records and checks the bank connection.
 * The single-account methods filter by account and currency, sort by bizdate descending and keep
 * only the first row, so they report the latest record. The batch method sums amounts per
 * organization, account and currency for the query date. testConnect wraps any failure in a
 * connection error.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.service.factory.IBankServiceFacade;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizException;
import kd.tmc.fbp.service.ebservice.service.TestConnectService;

/**
 *
 * 银企互联服务实现
 *
 */
public class BankServiceFacadeImpl implements IBankServiceFacade {
    private static final Log logger = LogFactory.getLog(BankServiceFacadeImpl.class);

    /**
     * 获取企业银行账户指定币别的当前余额
     *
     * @param bankAcctId 企业银行账户
     * @param currencyId 币别
     * @return 当前余额
     */
    @Override
    public BigDecimal getCurBalance(Long bankAcctId, Long currencyId) {
        BigDecimal balance = null;
        QFilter[] filter = new QFilter[]{
                new QFilter("accountbank.id", "=", bankAcctId),
                new QFilter("currency.id", "=", currencyId)};
        // Loads at most one record; with rows dated the 1st and the 5th, the amount from the 5th
        // is returned.
        DynamicObject[] bankBalance = TmcDataServiceHelper.load("bei_bankbalance", "id, amount", filter,"bizdate desc", 1);
        if (!EmptyUtil.isEmpty(bankBalance)) {
            balance = bankBalance[0].getBigDecimal("amount");
        }
        // Returns null, not zero, when the account has no balance record in that currency.
        return balance;
    }

    /**
     * 获取企业银行账户指定币别的可用余额
     *
     * @param bankAcctId 企业银行账户
     * @param currencyId 币别
     * @return 可用余额
     */
    @Override
    public BigDecimal getValidBalance(Long bankAcctId, Long currencyId) {
        BigDecimal balance = null;
        QFilter[] filter = new QFilter[]{
                new QFilter("accountbank.id", "=", bankAcctId),
                new QFilter("currency.id", "=", currencyId)};
        // 按业务日期排序，获取最近一条银行余额记录
        DynamicObject[] bankBalance = TmcDataServiceHelper.load("bei_bankbalance", "id, valibalance ", filter,"bizdate desc", 1);
        if (!EmptyUtil.isEmpty(bankBalance)) {
            balance = bankBalance[0].getBigDecimal("valibalance");
        }
        return balance;
    }

    @Override
    public Map<String, Object> testConnect() {
        try {
            return TestConnectService.testConnect();
        }catch (Exception e){
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Any exception is logged with its stack trace, then becomes an EBBizException with
            // the connect error code and the original message as its argument.
            throw new EBBizException(new BeErrorCode().CONNECT_ERR(),new String[]{e.getMessage()});
        }
    }

    @Override
    public Map<String, BigDecimal> getBalanceBatch(List<Long> orgIdList, List<Long> bankAcctId, Date queryDate) {
        // 构建<账户对，中间状态余额>集合
        Map<String, BigDecimal> balanceMap = new HashMap<>();
        //依据给定的查询条件，获取每个账户对特定日期特定币别的中间状态余额
        Date queryDateStart = DateUtils.getDataFormat(queryDate, true);
        // Both bounds come from the same queryDate through DateUtils.getDataFormat, the true flag
        // giving the lower bizdate bound and false the upper one.
        Date queryDateEnd = DateUtils.getDataFormat(queryDate, false);
        QFilter[] filter = new QFilter[] {
                new QFilter("company.id", "in", orgIdList),
                new QFilter("accountbank.id", "in", bankAcctId),
                new QFilter("bizdate", ">=", queryDateStart),
                new QFilter("bizdate", "<=", queryDateEnd)};
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(BankServiceFacadeImpl.class.getName() + ".getCurBalance", "bei_bankbalance",
                "company as orgid,accountbank as accoutid,currency as cuid,amount as factamt",
                filter, null)) {
            DataSet balanceRawDataSetTemp = balanceRawDataSet.copy();
            // Grouping on all four columns and taking distinct rows collapses records that share
            // organization, account, currency and amount. For example, two rows of org 1, account
            // 2, currency 3 with amount 100 count once.
            try (DataSet finalJournalDataSet = balanceRawDataSetTemp.groupBy(new String[]{"orgid", "accoutid", "cuid", "factamt"}).finish().distinct()) {
                Iterator<Row> iterator = finalJournalDataSet.iterator();
                while (iterator.hasNext()) {
                    Row next = iterator.next();
                    // Keys take the form orgid-accountid-currencyid, e.g. "1-2-3". Rows with the
                    // same key and amounts 100 and 50 are added to give 150.
                    String key = next.getString("orgid") + '-' + next.getString("accoutid") + '-' + next.getString("cuid");
                    BigDecimal balance = next.getBigDecimal("factamt");
                    BigDecimal bigDecimal = balanceMap.get(key);
                    if (bigDecimal != null) {
                        balance = bigDecimal.add(balance);
                    }
                    balanceMap.put(key, balance);
                }
            }
        }
        // A combination with no record in the date range is absent from the map rather than mapped
        // to zero.
        return balanceMap;
    }
}
