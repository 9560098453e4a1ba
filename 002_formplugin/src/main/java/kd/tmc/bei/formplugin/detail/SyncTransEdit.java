/*
 * Backs a dialog where the user picks bank accounts and a date range for an online sync of
 * transaction details. The account picker only lists accounts that have a bank interface set, have
 * status normal and belong to companies the current user is authorized for. Before the sync
 * operation runs, the code checks that the end date is not before the start date and that the
 * range is at most 90 whole days. It then runs every chosen account through
 * AccountBankHelper.computer for the query function. If every account is flagged the operation is
 * cancelled; otherwise a close marker is handed back to the parent. On new data, account ids
 * passed in by the caller prefill the multi-select account field.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

import org.apache.commons.lang3.StringUtils;

/**
 * 银行账户选择界面
 */
public class SyncTransEdit extends AbstractTmcBillEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker filter is attached here, after the base class has registered its own
        // listeners.
        initF7();
    }
    private void initF7() {
        this.fillAcctBank();
    }
    private void fillAcctBank() {
        BasedataEdit acctbankF7 = this.getControl("accountbank");
        // The filter is rebuilt each time the picker opens, so the user id and app id are read at
        // that moment rather than when the listener is registered.
        acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("issetbankinterface", "=", "1");
            String appId = getView().getFormShowParameter().getAppId();
            // Limits the picker to companies in the list of bank orgs the current user is
            // authorized for under this app and the bei_transdetail entity.
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "bei_transdetail", "47150e89000000ac");
            qFilter.and(new QFilter("company", "in", authOrgList));
            //启用状态
            qFilter.and(new QFilter("acctstatus", "=", "normal"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Only the sync operation is checked. Each failed check cancels the operation and returns
        // at once, so later checks and the return to the parent do not run.
        if("sync".equals(key)){
            Date startdate = (Date) this.getModel().getValue("startdate");
            Date enddate = (Date) this.getModel().getValue("enddate");
            long diffInMillis = enddate.getTime() - startdate.getTime();
            if (diffInMillis < 0) {
                getView().showTipNotification(ResManager.loadKDString("联机查询历史交易明细，时间间隔不能超过三个月!", "SyncTransEdit_0", "tmc-bei-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The conversion truncates, so 90 days and 23 hours gives 90 and passes, while 91 days
            // gives 91 and is cancelled.
            long diff = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
            if (diff > 90) {
                getView().showTipNotification(ResManager.loadKDString("联机查询历史交易明细，时间间隔不能超过三个月!", "SyncTransEdit_0", "tmc-bei-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            DynamicObjectCollection accountbanks = (DynamicObjectCollection) this.getModel().getValue("accountbank");
            // Each row of the multi-select collection wraps its account in fbasedataid; unwrapping
            // gives the account objects the helper expects.
            List<DynamicObject> accountList = accountbanks.stream().map(t -> t.getDynamicObject("fbasedataid")).collect(Collectors.toList());

            boolean checkResult = this.checkAllAccountPermit(startdate, enddate, accountList);
            if(checkResult){
                //所有账户均不允许联机查询
                args.setCancel(true);
                return;
            }
            // On success the operation is not cancelled and a close marker is returned to the
            // parent view.
            Map<String,String> map = new HashMap<>(2);
            map.put("close","close");
            this.getView().returnDataToParent(map);
        }
    }
    /**
     * Returns true only when every chosen account is flagged; the tip then shows in this dialog
     * and the caller cancels. When only some are flagged, the tip goes to the parent view and
     * false is returned, so the sync goes on. For example, 1 of 3 flagged gives a parent tip and
     * false, while 3 of 3 gives a local tip and true. Each tip lasts 3000 ms.
     */
    private boolean checkAllAccountPermit(Date startDate, Date endDate,List<DynamicObject> accountBanks){
        //开通结果
        List<AccountPredictDateResult> resultList=AccountBankHelper.computer(BankFuncEnum.QUERY.getValue(),accountBanks,startDate,endDate);
        //预计开通日期大于结束日期的账户列表
        List<String> permitList = resultList.stream().filter(AccountPredictDateResult::isPermit)
                .map(t -> t.getAccountBank().getString("bankaccountnumber")).collect(Collectors.toList());
        if(!EmptyUtil.isEmpty(permitList)){
            // The counts are compared directly, so a true result depends on the helper returning
            // at most one flagged result per account.
            if(accountBanks.size()==permitList.size()){
                //全部账户均不允许查询
                this.getView().showTipNotification(ResManager.loadKDString("当前%s银行账户设置的查询预计开通日期大于结束日期，不允许联机查询交易明细", "SyncBalance_2", "tmc-bei-formplugin", StringUtils.join(permitList, "、")),3000);
                return true;
            }else {
                //部分账户不允许查询，仅在父页面提示
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前%s银行账户设置的查询预计开通日期大于结束日期，不允许联机查询交易明细", "SyncBalance_2", "tmc-bei-formplugin", StringUtils.join(permitList, "、")),3000);
            }
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller passes the account ids to preselect in the custom parameter accountBankIds;
        // when it is absent or empty, the field stays blank.
        List<Long> accountBankIds = (List<Long>) customParams.get("accountBankIds");
        if (!EmptyUtil.isEmpty(accountBankIds)) {
            // The ids are loaded as bd_accountbanks objects and then wrapped into the collection
            // shape the multi-select property stores.
            DynamicObject[] load = TmcDataServiceHelper.load(accountBankIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));

            DynamicObjectCollection accountbankColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "accountbank", load);
            // The value is set without raising data-changed events, so prefilling does not trigger
            // change handlers.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "accountbank", accountbankColls);
        }
    }
}
