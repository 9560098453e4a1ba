/*
 * List plugin for electronic receipt image files, driven by three toolbar buttons and the dialogs
 * they open. The image-import button opens a modal whose close callback shows the recognition
 * results and then refreshes the list. The match button sends the selected receipts that are not
 * yet matched, with their distinct bank account ids, as JSON to a match page in a new tab. The
 * quick-scan button builds a scan URL from the enabled image-system configuration and the current
 * user's phone, and opens it in a modal that refreshes the list when closed. The plugin also
 * registers itself for upload events on the list toolbar.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ocr.invoke.ScanSystemFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 影像电子回单文件列表插件
 */
public class ElecReceiptFileList extends AbstractTmcBillBaseList implements UploadListener {

	/**
	 * Records the start and end of a quick scan and the scan URL it produces.
	 */
	private static final Log logger = LogFactory.getLog(ElecReceiptFileList.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The cast requires "toolbarap" to be a Toolbar; registering this plugin routes that
		// toolbar's upload events to it.
		Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
		toolbar.addUploadListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// The notification appears only when "cancelmatch" returned a result and that result is a
		// success; a missing result shows nothing.
		if ("cancelmatch".equals(operate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("电子回单已与交易明细取消匹配成功", "ElecReceiptFileList_2", "tmc-bei-formplugin", new Object[0]));
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		if ("tblimage".equals(itemKey)) {
			FormShowParameter showForm = new FormShowParameter();
			showForm.setFormId("bei_importimage");
			showForm.getOpenStyle().setShowType(ShowType.Modal);
			// The callback id "importImage" is the key closedCallBack uses to show the recognition
			// result and refresh the list.
			showForm.setCloseCallBack(new CloseCallBack(this, "importImage"));
			this.getView().showForm(showForm);

		}else if ("tblmatch".equals(itemKey)) {
			// 匹配电子回单与交易明细
			List<Long> ids = this.getSelectedIdList();
			// With nothing selected the click does nothing and shows no message.
			if (ids.size() == 0) {
				return;
			}
			DynamicObject[] objs = BusinessDataServiceHelper.load("bei_elecreceipt", "id,accountbank,ismatch", new QFilter[] {new QFilter("id", "in", ids)});
			List<DynamicObject> list = new ArrayList<>();
			// 收集电子回单id集合
			List<Long> sendIds = new ArrayList<>();
			// Only receipts whose ismatch is false are kept, so selecting three receipts with one
			// already matched sends two ids.
			for (DynamicObject obj : objs) {
				if (!obj.getBoolean("ismatch")) {
					list.add(obj);
					sendIds.add((Long)obj.getPkValue());
				}
			}
			if (list.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("所选单据全部已匹配交易明细的数据，请重新选择。", "ElecReceiptFileList_0", "tmc-bei-formplugin", new Object[0]));
				return;
			}
			FormShowParameter showForm = new FormShowParameter();
			Set<Long> accountbanks = new HashSet<>();
			// A set keeps account ids distinct, so two receipts on the same account give one
			// entry; receipts without an account add nothing, and the set may end up empty.
			for (DynamicObject obj : list) {
				DynamicObject accountbank = obj.getDynamicObject("accountbank");
				if (accountbank != null) {
					accountbanks.add((Long)accountbank.getPkValue());
				}
			}
			// Both values go as JSON array strings, for example [101,102], because the custom
			// parameters here are strings.
			String idsJson = JSON.toJSONString(sendIds);
			String accountbanksJson = JSON.toJSONString(accountbanks);
			showForm.setCustomParam("ids", idsJson);
			showForm.setCustomParam("accountbanks", accountbanksJson);
			showForm.setFormId("bei_receiptmatch");
			showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showForm);

		} else if ("tblscan".equals(itemKey)) { // 快速扫描
			logger.info("===============快速扫描开始");
			Long userId = RequestContext.get().getCurrUserId();
			DynamicObject[] userObj = BusinessDataServiceHelper.load("bos_user", "id,phone", new QFilter("id", "=", userId).toArray());
			// Only configurations with enable = "A" are read, and only the first of them is used
			// below.
			DynamicObject[] configObj = BusinessDataServiceHelper.load("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter[] {new QFilter("enable", "=", "A")});
			if (EmptyUtil.isEmpty(configObj)) {
				this.getView().showTipNotification(ResManager.loadKDString("影像系统配置基础资料不可用,请先维护该数据", "ElecReceiptFileList_1", "tmc-bei-formplugin", new Object[0]));
				return;
			}
			logger.info("当前登录用户的phone" + userObj[0].getString("phone") + ";" + configObj[0].getString("clientid") + ";" + configObj[0].getString("imageurl"));
			// The scan service builds the URL from the client id, client secret, image URL and the
			// user's phone.
			String scanUrl = ScanSystemFactory.getScanService().getScanSystem(configObj[0].getString("clientid"), configObj[0].getString("clientsecret"), configObj[0].getString("imageurl"), userObj[0].getString("phone"));
			logger.info("扫描的URL:" + scanUrl);
			FormShowParameter showForm = new FormShowParameter();
			showForm.setCustomParam("url", scanUrl);
			showForm.setFormId("bei_fastscan");
			showForm.setCloseCallBack(new CloseCallBack(this, "fastscan"));
			showForm.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showForm);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		if ("importImage".equals(event.getActionId())) {
			@SuppressWarnings("unchecked")
			Map<String, String> returnData = (Map<String, String>) event.getReturnData();
			if (returnData != null) {
				// The import dialog returns the recognised fields as a JSON string under
				// "fieldJson" and the count as a string under "total".
				String fieldJson = returnData.get("fieldJson");
				Map<String, String> fieldMap = JSON.parseObject(fieldJson, Map.class);
				// When fieldJson is absent or parses to null, an empty map is used, so the result
				// form still opens.
				if (fieldMap == null)
					fieldMap = new HashMap<>();
				String total = returnData.get("total");
				resultHandler(fieldMap, Integer.parseInt(total));
			}
			// The list is refreshed even when the dialog returned no data.
			BillList billlistap = this.getControl("billlistap");
			billlistap.refresh();
		} else if ("fastscan".equals(event.getActionId())) {
			BillList billlistap = this.getControl("billlistap");
			logger.info("===============快速扫描结束");
			billlistap.refresh();
		}
	}

	/**
	 * 展示图片识别结果
	 */
	private void resultHandler(Map<String, String> fieldMap, int total) {
		// Opens the "bei_importafter" modal, passing the recognised field map as "result" and the
		// integer count as "total".
		FormShowParameter showForm = new FormShowParameter();
		showForm.setFormId("bei_importafter");
		showForm.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> customMap = new HashMap<>();
		customMap.put("result", fieldMap);
		customMap.put("total", total);
		showForm.setCustomParams(customMap);
		this.getView().showForm(showForm);
	}

}
