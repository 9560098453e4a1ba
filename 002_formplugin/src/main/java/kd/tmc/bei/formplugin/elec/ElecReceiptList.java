/*
 * List plugin for electronic receipts. The print preview and view receipt operations are cancelled
 * here and replaced by ViewReceiptService, which opens the chosen receipts. The list filter leaves
 * out virtual accounts. The sync button opens a sync dialog, and when that dialog confirms, the
 * plugin runs the "sync" operation on the returned account schedules for the chosen date range.
 * Filter defaults for company, account and business date come from the page's custom parameters
 * and are set once per page.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class ElecReceiptList extends AbstractTmcBillBaseList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        BillList list;
        ListSelectedRowCollection selectedRows;
        // Print preview collects the keys of all selected rows, but it replaces the standard
        // operation only when at least one row is selected; with none selected, the standard
        // operation goes ahead.
        if ("printpreview".equals(key)) {
            list = (BillList)this.getView().getControl("billlistap");
            selectedRows = list.getSelectedRows();
            List<Object> pkList = new ArrayList<>();
            for (ListSelectedRow row : selectedRows) {
                pkList.add(row.getPrimaryKeyValue());
            }

            if (selectedRows.size() > 0) {
                args.setCancel(true);
                ViewReceiptService service = new ViewReceiptService();
                service.openReceiptById(this.getView(), pkList.toArray());
            }
        } else if ("viewreceipt".equals(key)) {
            list = (BillList)this.getView().getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            List<Object> pkList = new ArrayList<>();
            pkList.add(currentSelectedRowInfo.getPrimaryKeyValue());
            args.setCancel(true);
            ViewReceiptService service = new ViewReceiptService();
            service.openReceiptById(this.getView(), pkList.toArray());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added on every filter build, so rows on virtual accounts never show in this list.
        e.getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctToBillQf());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The key is lower-cased with the English locale, so "barSynElec" also matches
        // "barsynelec".
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "barsynelec":
                this.syncTrans();
                break;
            default:
                break;
        }
    }

    private void syncTrans() {
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("bei_synelecreceipt");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id is the same as the form id; closedCallBack matches on this string.
        showForm.setCloseCallBack(new CloseCallBack(this, "bei_synelecreceipt"));
        this.getView().showForm(showForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        if (StringUtils.equals(actionId, "bei_synelecreceipt")) {
            Map<String, Object> map = (Map)args.getReturnData();
            // Work runs only when the dialog returned close = "close"; cancelling the dialog
            // triggers no sync and no message.
            if (map != null && map.get("close") != null && "close".equals(map.get("close"))) {
                List<Object> accId = (List)map.get("accId");
                Date startdate = (Date)map.get("startdate");
                Date enddate = (Date)map.get("enddate");
                if (EmptyUtil.isNoEmpty(accId)) {
                    // accId holds primary keys of am_acctbank_schedule records, which become the
                    // targets of the "sync" operation.
                    DynamicObject[] schedules = BusinessDataServiceHelper.load(accId.toArray(), EntityMetadataCache.getDataEntityType("am_acctbank_schedule"));
                    OperateOption operateOption = OperateOption.create();
                    // The dates pass to the operation as yyyy-MM-dd strings, for example
                    // 2023-01-05, under the variables startdate and enddate.
                    operateOption.setVariableValue("startdate", DateUtils.formatString(startdate, "yyyy-MM-dd"));
                    operateOption.setVariableValue("enddate", DateUtils.formatString(enddate, "yyyy-MM-dd"));
                    OperationServiceHelper.executeOperate("sync", "bei_synelecreceipt", schedules, operateOption);
                }

                // This message is shown even when no account ids came back and no sync was
                // started.
                this.getView().showSuccessNotification(ResManager.loadKDString("已开始下载电子回单，请稍后查看。", "ElecReceiptList_1", "tmc-bei-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        boolean lookUp = listShowParameter.isLookUp();
        // In lookup mode no defaults are applied.
        if (lookUp) {
            return;
        }

        // The page-cache flag makes the defaults apply only on the first filter initialisation of
        // this page, so later re-initialisations keep the user's own filter choices.
        if(getPageCache().get("isElecPageOpen") == null) {
            getPageCache().put("isElecPageOpen", "true");
            String accountBankId = (String)listShowParameter.getCustomParam("accountbank.id");
            String companyId = (String)listShowParameter.getCustomParam("company.id");
            String bizDate = (String)listShowParameter.getCustomParam("bizdate");
            List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilters) {
                CommonFilterColumn commonFilter = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilter.getFieldName();
                switch(fieldName) {
                    case "company.name":
                        // The default for the company-name filter is the company id passed in,
                        // used as is.
                        if (companyId != null) {
                            commonFilter.setDefaultValue(companyId);
                        }
                        break;
                    case "accountbank.bankaccountnumber":
                        // The account default applies only when the id exists in bd_accountbanks;
                        // the combo options are then replaced with that company's accounts, so the
                        // default value is one of the options.
                        if (!EmptyUtil.isEmpty(accountBankId)) {
                            DynamicObject accountBankDO = TmcDataServiceHelper.loadSingle(accountBankId, "bd_accountbanks");
                            if (accountBankDO != null) {
                                List<ComboItem> accountBank = this.initAcctItemsList(companyId);
                                commonFilter.setComboItems(accountBank);
                                commonFilter.setDefaultValue(accountBankId);
                            }
                        }
                        break;
                    case "bizdate":
                        if (bizDate != null) {
                            // Both ends of the date range are the same date, so the list opens
                            // filtered to that single day.
                            commonFilter.setDefaultValues(new Object[]{bizDate, bizDate});
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }
    
    /**
     * Builds account combo items with the bank account number as caption and the id string as
     * value. A non-empty company id limits the query to that company's accounts, and Long.valueOf
     * requires it to be numeric; an empty id loads every bd_accountbanks record. The contains
     * check skips an item that equals one already added.
     */
    protected List<ComboItem> initAcctItemsList(String companyid) {
        String selectProperties = "id,name,number,isbycurrency,defaultcurrency,bankaccountnumber,currency,bank";
        List<QFilter> qfilters = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(companyid)) {
            qfilters.add(new QFilter("company.id", "=", Long.valueOf(companyid)));
        }

        DynamicObject[] accountbankDO = BusinessDataServiceHelper.load("bd_accountbanks", selectProperties, qfilters.toArray(new QFilter[0]));
        List<ComboItem> acctItems = new ArrayList<>(10);
        if (accountbankDO != null && accountbankDO.length > 0) {
            for(int i = 0; i < accountbankDO.length; ++i) {
                DynamicObject cashAcct = accountbankDO[i];
                if (cashAcct != null) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(cashAcct.getString("bankaccountnumber")));
                    item.setValue(cashAcct.getString("id"));
                    if (!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }
            }
        }

        return acctItems;
    }
}
