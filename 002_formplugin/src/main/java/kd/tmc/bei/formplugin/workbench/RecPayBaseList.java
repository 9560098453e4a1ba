/*
 * List plugin for receipt and payment bills. It limits the bank account picker to organizations
 * the user is authorized for. It also hides clearing-house account bills for companies whose "am"
 * app parameter turns off the display of internal accounts. setFilter drives the hiding: it
 * queries the rows matched by the current filters, reads each company's parameters in one batch
 * and adds an "id not in" filter for the bills to hide.
 */
package kd.tmc.bei.formplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecPayBaseList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(RecPayBaseList.class);
    /**
     * Above this many organizations, the company list is first narrowed to the companies that
     * actually appear in the query result, before the parameters are loaded.
     */
    private int ORG_SIZE = 20;

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String refEntityId = args.getRefEntityId();
        if ("bd_accountbanks".equals(refEntityId)) {
            // The picker filter is built from the form id of the list, the app id and a fixed
            // permission item, and it adds an "org in" condition for the authorized organizations.
            ListShowParameter listParam = (ListShowParameter) this.getView().getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),
                    appId, listParam.getBillFormId(), "47150e89000000ac");
            args.getQfilters().add(new QFilter("org", "in", orgIds));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 追加内部账过滤逻辑
        addInnerAccountIsolateFilter(e);
    }

    private Map<String, Map<String, Object>> loadBatchAppParameterByOrg(List<Long> selectCompanyIds) {
        AppParam param = new AppParam();
        // Loads the parameters of the "am" app for each organization, read through the cache. The
        // result is keyed by the organization id as a string.
        param.setViewType("08");
        param.setAppId(AppMetadataCache.getAppInfo("am").getId());
        return SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, selectCompanyIds);
    }

    private void addInnerAccountIsolateFilter(SetFilterEvent e) {
        logger.info("RecPayBaseList-innerQuery-start:" + System.currentTimeMillis());
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        logger.info("mainOrgQFilter:{}", mainOrgQFilter);
        List<Long> orgIds;

        if (Objects.nonNull(mainOrgQFilter)) {
            // The main organization filter's value is taken as the list of company ids; the code
            // casts it to an ArrayList.
            orgIds = (ArrayList) e.getMainOrgQFilter().getValue();
        } else {
            orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    this.getView().getFormShowParameter().getAppId(), ((BillList)e.getSource()).getBillFormId(),
                    "47150e89000000ac");
        }
        // This is the event's own filter list, so the organization filter added here also applies
        // to the list itself, not only to the query below.
        List<QFilter> queryFilter = e.getQFilters();
        if (Objects.nonNull(mainOrgQFilter)) {
            queryFilter.add(mainOrgQFilter);
        } else if (Objects.nonNull(orgIds)) {
            queryFilter.add(new QFilter("company", "in", orgIds));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("RecPayBaseListQuery",
                ((BillList)e.getSource()).getBillFormId(), "id, company.id companyId, accountbank.finorgtype finorgtype",
                queryFilter.toArray(new QFilter[0]), null);

        if (orgIds != null && orgIds.size() > ORG_SIZE) {
            List<Long> filterOrgList = orgIds;
            // Reads through a copy so that dataSet still has every row for the exclusion loop
            // further down.
            DataSet ds = dataSet.copy();
            Row row = null;
            Set<Long> realIds = new HashSet<>(ORG_SIZE);
            while (ds.hasNext()) {
                // For example, 25 authorized organizations but rows from only 3 companies leave
                // orgIds with those 3, so parameters load for 3 organizations.
                row = ds.next();
                Long companyId = row.getLong("companyId");
                if (EmptyUtil.isNoEmpty(companyId) && filterOrgList.contains(companyId)) {
                    realIds.add(companyId);
                }
            }
            ds.close();
            orgIds = new ArrayList<>(realIds.size());
            orgIds.addAll(realIds);
        }

        // With no organizations there are no parameters to check, so no bill is hidden.
        if(orgIds==null||orgIds.isEmpty()) {
            dataSet.close();
            return;
        }

        Map<String, Map<String,Object>> appParamsByOrg = this.loadBatchAppParameterByOrg(orgIds);

        List<Long> list = new ArrayList<>();
        Row r = null;
        while(dataSet.hasNext()) {
            r = dataSet.next();
            Long id = r.getLong("id");
            Long companyId = r.getLong("companyId");
            String finorgtype = r.getString("finorgtype");
            // 结算中心账户且参数设置为不展示内部账时, 过滤掉该单据
            if (EmptyUtil.isNoEmpty(companyId)) {
                Map<String, Object> appParams = appParamsByOrg.get(String.valueOf(companyId));
                // A company with no loaded parameters keeps its bills visible.
                if (Objects.isNull(appParams)) {
                    continue;
                }
                Boolean showInnerAccount = (Boolean) appParams.get("isshowinternalaccount");
                // Only an explicit false hides a bill; a missing or null parameter keeps it
                // visible. A row with no company is never hidden.
                if (showInnerAccount != null && !showInnerAccount.booleanValue()
                        && Objects.equals(finorgtype, FinOrgTypeEnum.CLEARINGHOUSE.getValue())) {
                    list.add(id);
                }
            }
        }
        dataSet.close();

        if (!list.isEmpty()) {
            e.getQFilters().add(new QFilter("id", "not in", list));
        }
        logger.info("RecPayBaseList-innerQuery-end:" + System.currentTimeMillis());
    }

    private void fillDynamicObjects(DynamicObject[] dynamicObjects) {
        Object[] accountBankIds = Arrays.stream(dynamicObjects).filter(d -> Objects.nonNull(d.getDynamicObject("accountbank")))
                .map(d -> d.getDynamicObject("accountbank").getPkValue()).toArray();
        // One batch load replaces each record's account reference with the full bank account
        // record. Records whose account is not found keep their original reference.
        DynamicObject[] accountBanksAllFields = BusinessDataServiceHelper.load(accountBankIds, MetadataServiceHelper.getDataEntityType("bd_accountbanks"));
        Map<Long, DynamicObject> accountMap = new HashMap<>(10);
        for (DynamicObject accountBanksAllField : accountBanksAllFields) {
            accountMap.put((Long)accountBanksAllField.getPkValue(), accountBanksAllField);
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (Objects.nonNull(dynamicObject.getDynamicObject("accountbank"))) {
                DynamicObject accountBank = accountMap.get(dynamicObject.getDynamicObject("accountbank").getPkValue());
                if (Objects.nonNull(accountBank)) {
                    dynamicObject.set("accountbank", accountBank);
                }
            }
        }
    }
}
