/*
 * Backs the list of balance statements: it keeps only balance-statement rows, lets rows whose main
 * organization is 0 pass the organization filter, and reroutes how those rows are viewed. Toolbar
 * clicks either block the balance comparison when a selected row has organization 0 or open the
 * query form. The viewstatement operation and hyperlink clicks are cancelled and replaced. The
 * first is replaced by ViewStatementService acting on the focused row, the second by a view
 * operation flagged with ishasright.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.opservice.elec.ViewStatementService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * @Description: 电子对账单
 */
public class ElecBalanceStateList extends AbstractTmcBillBaseList {
	
	

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey(); //操作标识
		if (key.equals("tblbalancematch")) {   //余额比对
			ListSelectedRowCollection selectedRowCol = this.getSelectedRows();
			// One selected row with main organization 0 cancels the comparison for the whole
			// selection, and the loop stops at the first such row.
			for (ListSelectedRow row : selectedRowCol) {
				if (row.getMainOrgId() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织为空，请先操作余额对账单查询获取组织权限", 
							"ElecBalanceStateList_0", "tmc-bei-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey(); //操作标识
		if(key.equals("tblqueryelecbalance")){   //查询电子余额对账单
			FormShowParameter showForm = new FormShowParameter();
			showForm.setFormId("bei_queryelecbalance");
			showForm.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showForm);
		}
	}

	/**
	 * @Description: 设置默认过滤条件
	 */
	@Override
	public void setFilter( SetFilterEvent e) {
		// 只显示余额对账
		e.getQFilters().add(new QFilter("isbalancestate", "=", Boolean.TRUE));
		// The organization filter value is treated as a mutable list of ids. When it holds more
		// than one id, 0 is appended so rows without an organization also match: for example,
		// [101, 102] becomes [101, 102, 0], while a single-id list is left unchanged.
		if (EmptyUtil.isNoEmpty(e.getMainOrgQFilter())) {
			List list = (List) e.getMainOrgQFilter().getValue();
			if (list.size() > 1) {
				list.add(0L);
			}
		}
	}
	
	/**
	 * @Description: 查看对账单操作调用公共方法
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		
		if ("viewstatement".equals(key)) {
			BillList list = (BillList) this.getView().getControl("billlistap");
			// Only the row under focus is sent, not the whole selection. The default operation is
			// cancelled so that only the service opens the statement.
			ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
			List<Object> pkList = new ArrayList<Object>();
			pkList.add(currentSelectedRowInfo.getPrimaryKeyValue());
			args.setCancel(true);
			ViewStatementService service = new ViewStatementService();
			service.openStatementById(this.getView(), pkList.toArray(), key);
		} 
	}
	
	/**
	 * @Description: 超链接点击事件，当前组织为空时以有权限方式调用查看操作
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
		long curOrgId = hyperLinkClickEvent.getCurrentRow().getMainOrgId();
		// For a row with organization 0, the default link action is cancelled and view is invoked
		// with the ishasright variable set to "true". Rows with a real organization keep the
		// default link behaviour.
		if (curOrgId == 0) {
			args.setCancel(true);
			OperateOption  op = OperateOption.create();
			op.setVariableValue("ishasright", "true");
			this.getView().invokeOperation("view", op);
		}
	}
}
