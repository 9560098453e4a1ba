/*
 * Save operation for imported bank transaction details. Before saving, it gives each row without a
 * bank check flag a generated code and stamps both modify times. Just before commit, it reloads
 * the stored transaction details that match the saved rows' companies, bank accounts, currencies
 * and business dates, and passes them to SyncAutoBalanceHelper to build balances. Each field is
 * matched against the set of all values seen. The query therefore covers every combination of
 * those values, not only the exact tuples that were saved.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description: 引入银行交易流水保存，并自动生成余额
 */
public class DetailImportSaveService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(DetailImportSaveService.class);

    @Override
    public List<String> getSelector() {
        // Builds on the parent's selector list and adds the fields used by process and
        // beforeCommit.
        List<String> selector = super.getSelector();
        selector.add("receredtype");
        selector.add("claimnoticebillno");
        selector.add("isdowntobankstate");
        selector.add("bankcheckflag");
        selector.add("company");
        selector.add("currency");
        selector.add("creditamount");
        selector.add("receredtype");
        selector.add("datasource");
        selector.add("billno");
        selector.add("accountbank");//账号
        selector.add("bizdate");//交易日期
        selector.add("transbalance");
        selector.add("sortno");
        selector.add("biztime");
        selector.add("modifytime");
        selector.add("lastmodifytime");
        selector.add("uniqueSeq");
        return selector;
    }

    @Override
    public void process(DynamicObject[] details) throws KDException {
        for (DynamicObject transDetail : details) {
            String bankcheckflag = transDetail.getString("bankcheckflag");
            // Existing flags are kept; only empty ones get a new code from GenBankcheckCode.
            if(StringUtils.isEmpty( bankcheckflag)){
                transDetail.set("bankcheckflag", GenBankcheckCode.genCode());
            }

            // Both stamps are refreshed on every row at each save, including rows that already had
            // a flag.
            transDetail.set("modifytime", DateUtils.getCurrentTime());
            transDetail.set("lastmodifytime", DateUtils.getCurrentTime());
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] details) throws KDException {
        // The parent's beforeCommit runs before the balance lookup.
        super.beforeCommit(details);
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> accountBankIds = new HashSet<>(16);
        Set<Long> currencyIds = new HashSet<>(16);
        Set<Date> bizDates = new HashSet<>(16);
        // Each detail needs company, account bank and currency set; a null reference here throws
        // NullPointerException before any query runs.
        for (DynamicObject detail:details) {
            Long orgId = detail.getDynamicObject("company").getLong("id");
            orgIds.add(orgId);
            DynamicObject accountBank = detail.getDynamicObject("accountbank");
            Long accountBankId = accountBank.getLong("id");
            accountBankIds.add(accountBankId);
            DynamicObject currency = detail.getDynamicObject("currency");
            Long currencyId = currency.getLong("id");
            currencyIds.add(currencyId);
            Date bizDate = detail.getDate("bizdate");
            bizDates.add(bizDate);
        }
        QFilter qFilters = new QFilter("company", "in", orgIds);
        qFilters.and("accountbank", "in", accountBankIds);
        qFilters.and("currency", "in", currencyIds);
        QFilter bizdateQFilter = null;
        // Dates are OR-ed into one filter. For example, dates d1 and d2 give bizdate = d1 OR
        // bizdate = d2, which is then AND-ed with the company, account and currency conditions.
        for (Date bizDate : bizDates) {
            if(bizdateQFilter == null) {
                bizdateQFilter = new QFilter("bizdate", "=", bizDate);
                continue;
            }
            bizdateQFilter.or(new QFilter("bizdate", "=", bizDate));
        }
        qFilters.and(bizdateQFilter);
        // Only ids are queried here; the matching rows are then loaded as full bei_transdetail
        // entities for the balance helper.
        DynamicObjectCollection queryDetail = QueryServiceHelper.query("bei_transdetail", "id", qFilters.toArray());
        Object[] idArray = queryDetail.stream().map(s -> s.get("id")).toArray();
        DynamicObject[] autoDetail = TmcDataServiceHelper.load(idArray, EntityMetadataCache.getDataEntityType("bei_transdetail"));
        logger.info("离线明细引入保存：自动生成余额开始");
        SyncAutoBalanceHelper.checkAndAutoBalance(autoDetail);
        logger.info("离线明细引入保存：自动生成余额结束");
    }
}
