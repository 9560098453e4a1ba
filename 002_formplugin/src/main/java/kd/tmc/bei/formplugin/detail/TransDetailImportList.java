/*
 * List plugin for offline transaction details, limited to imported, receipt-generated and
 * image-sourced records and excluding virtual accounts. Its toolbar opens three dialogs. File
 * recognition returns data that starts a modal progress form, and a success reply from that form
 * refreshes the list. The recognition log opens for one selected row. Auto balance generation runs
 * for the companies chosen in the list filter. Before setFilter adds its fixed conditions, it
 * saves the user's filters in the page cache, and filter panel setup saves the company choices
 * there too.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * <p>离线明细引入列表</p>
 *
 */
public class TransDetailImportList extends AbstractTmcBillBaseList {
    private static final Log logger = LogFactory.getLog(TransDetailImportList.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //缓存条件
        cacheQFilter(e.getQFilters());
        QFilter filter = new QFilter("datasource", "in", new String[]{DataSourceEnum.IMPORT.getValue() ,DataSourceEnum.RECEIPTGEN.getValue(), DataSourceEnum.FROMIMG.getValue()});
        e.getQFilters().add(filter);
        QFilter qFilter = VisibleVirtualAcctHelper.notVirtualAcctIdQf();
        e.getQFilters().add(qFilter);
    }

    private void cacheQFilter(List<QFilter> qFilterList) {
        List<String> qFilterStrList = new ArrayList<>(qFilterList.size());
        for (QFilter qFilter : qFilterList) {
            // Each filter is stored as its serialized string, and the whole list is saved as JSON
            // under "qfilters".
            qFilterStrList.add(qFilter.toSerializedString());
        }
        this.getPageCache().put("qfilters", SerializationUtils.toJsonString(qFilterStrList));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only the common filter columns are examined, and each is cast to CommonFilterColumn.
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            switch (fieldName){
                //设置最后修改时间的默认区间
                case "modifytime":
                    //选择区间
                    commFilter.setDefaultValue("13");
                    // Making the modify time filter required keeps the user from clearing it, so
                    // each query is bounded by the default or a chosen interval.
                    commFilter.setMustInput(true);
                    break;
                //缓存公司数据
                case "company.name":
                    // The values of all company combo items are collected and saved as a JSON list
                    // under "companyids".
                    List<ComboItem> comboItems = commFilter.getComboItems();
                    List<String> companyids = new ArrayList<>(comboItems.size());
                    for(ComboItem comboItem: comboItems){
                        companyids.add(comboItem.getValue());
                    }
                    this.getPageCache().put("companyids", SerializationUtils.toJsonString(companyids));
                    break;
                default:break;
            }

        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed operation result stops here, so the receipt is opened only after a
        // successful operation.
        if (EmptyUtil.isEmpty(operationResult)) {
            return;
        }
        if(!operationResult.isSuccess()) {
        	return;
        }
        switch (operateKey) {
            case "receipt":
                // 联查回单
            	 List<Object> pkList = new ArrayList<Object>(10);
                 // The receipt id is taken from the operation result's message, so this relies on
                 // the receipt operation putting the id there.
                 String receiptID = args.getOperationResult().getMessage();
                 pkList.add(receiptID);
                 ViewReceiptService service = new ViewReceiptService();
                 service.openReceiptById(this.getView(), pkList.toArray());
                break;
            default:
                break;
        }
    }


    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	String appId = this.getView().getFormShowParameter().getAppId();
    	logger.info("appId = " + appId);
    	// Outside the CAS app the four tblgen and bar_gen controls are hidden; inside CAS they
    	// stay visible.
    	if(!TmcAppEnum.CAS.getValue().equals(appId)) {
    		this.getView().setVisible(false, new String[]{"tblgenpaybill"});
    		this.getView().setVisible(false, new String[]{"tblgenrecbill"});
    		this.getView().setVisible(false, new String[]{"bar_genpay"});
    		this.getView().setVisible(false, new String[]{"bar_genrec"});
    	}
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
      super.itemClick(evt);
      String itemKey = evt.getItemKey();
      if ("tblfilerec".equals(itemKey)) {
    	  showRecFileForm();
      }else if("tblrecfilelog".equals(itemKey)) {
    	  showRecogFileLog();
      } else if ("tblupadteamount".equals(itemKey)) {
    	  showAutoBalance();
      }
    }

    
    private void showRecFileForm() {
    	FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bei_transdetail_file_impl");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "tblfilerec"));
        this.getView().showForm(showParameter);
    }
    
    private void showRecogFileLog() {
    	// Exactly one selected row is required; none or several stop with a tip.
    	ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if (EmptyUtil.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选离线明细数据", "TransDetailImportList_2", "tmc-bei-formplugin"));
            return;
        }
        if(selectedRows.size()>1) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择一条离线明细数据", "TransDetailImportList_3", "tmc-bei-formplugin"));
            return;
        }
        DynamicObject detail = QueryServiceHelper.queryOne("bei_betransdetail_imp", "recfile", new QFilter("id", "=", selectedRows.get(0).getPrimaryKeyValue()).toArray());
        String recFile = detail.getString("recfile");
        // A blank recfile means the row did not come from file recognition, so there is no log to
        // show; otherwise the log list opens filtered on billno equal to recfile.
        if(EmptyUtil.isBlank(recFile)) {
            this.getView().showTipNotification(ResManager.loadKDString("非文件识别引入离线明细数据", "TransDetailImportList_4", "tmc-bei-formplugin"));
        	return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getListFilterParameter().setFilter(new QFilter("billno", "=", recFile));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("bei_transdetail_file_log");
        showParameter.setFormId("bos_list");
        this.getView().showForm(showParameter);
    }
    
    private void showAutoBalance() {
		FormShowParameter showForm = new FormShowParameter();
		showForm.setFormId("bei_syncautobalance");
		showForm.getOpenStyle().setShowType(ShowType.Modal);

		// The company.id values from the list's control filters are passed on as companyIdList, so
		// the dialog can cover several companies at once.
		ControlFilters controlFilters = this.getControlFilters();
		//获取所属财务组织的filter ,用于进行多选
		List<Object> companyIdList = controlFilters.getFilter("company.id");
		showForm.setCustomParam("companyIdList", companyIdList);
		showForm.setCloseCallBack(new CloseCallBack(this, "bei_syncautobalance"));
		this.getView().showForm(showForm);
	}

    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    	super.closedCallBack(event);
    	// Each action id matches the CloseCallBack set when that dialog was opened; a null return
    	// from the file dialog means it closed without data, and nothing further happens.
    	if("tblfilerec".equals(event.getActionId())) {
    		Map<String, String> returnData = (Map<String, String>)event.getReturnData();
    		if(returnData!=null) {
    			showImportProcess(returnData);
    		}
    		//显示进度条
    	}else if("file_process".equals(event.getActionId())){
    		
    		// Only the exact string success triggers the refresh and the 3000 ms notification; any
    		// other return is ignored.
    		if("success".equals(event.getReturnData())) {
    			//刷新列表
    			this.getView().invokeOperation("refresh");
    			this.getView().showSuccessNotification(ResManager.loadKDString("引入成功", "TransDetailImportList_5", "tmc-bei-formplugin"), 3000);
    		}
    	} else if ("bei_syncautobalance".equals(event.getActionId())) {

    		//根据返回results的结果进行提示
    		Map<String, String> returnData = (Map<String, String>)event.getReturnData();
    		if(returnData!=null) {
    			String messageStr = returnData.get("message");

    			// The message is a Base64-serialized list of strings. A non-empty list is shown as
    			// a tip joined by line breaks, and an empty or missing list counts as success.
    			List<String> messageList = (List<String>) SerializationUtils.deSerializeFromBase64(messageStr);
    			if (EmptyUtil.isNoEmpty(messageList)) {
    				this.getView().showTipNotification(String.join("\n", messageList));
				}
				else {
					this.getView().showSuccessNotification(ResManager.loadKDString("自动生成余额操作成功。", "TransDetailImportList_0", "tmc-bei-formplugin"));
				}
    		}
    	}
    }
    
    private void showImportProcess(Map<String, String> returnData) {
    	FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bei_transdetail_file_proc");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only the "data" entry of the returned map is passed on, as the custom parameter "data"
        // of the progress form.
        showParameter.setCustomParam("data", returnData.get("data"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "file_process"));
        this.getView().showForm(showParameter);
    	
    }

}
