/*
 * List plugin for electronic statements. Print preview and view statement are cancelled here and
 * passed to ViewStatementService, together with the operate key. The list filter leaves out
 * virtual accounts and statements whose isbalancestate is true. A successful view statement then
 * runs print preview.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.opservice.elec.ViewStatementService;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class ElecStatementList extends AbstractTmcBillBaseList {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		if("printpreview".equals(key)) {
			BillList list = (BillList) this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			List<Object> pkList = new ArrayList<>();
			for (ListSelectedRow row : selectedRows) {
				pkList.add(row.getPrimaryKeyValue());
			}
			// The service runs only when at least one row is selected; otherwise the standard
			// print preview goes ahead.
			if (!selectedRows.isEmpty()) {
				args.setCancel(true);
				ViewStatementService service = new ViewStatementService();
				service.openStatementById(getView(), pkList.toArray(),key);
			}
		} else if ("viewstatement".equals(key)) {
			BillList list = (BillList) this.getView().getControl("billlistap");
			ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
			List<Object> pkList = new ArrayList<>();
			pkList.add(currentSelectedRowInfo.getPrimaryKeyValue());
			// Only the row with focus is used, and the standard operation is always cancelled.
			args.setCancel(true);
			ViewStatementService service = new ViewStatementService();
			service.openStatementById(getView(), pkList.toArray(),key);
		}

	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctToBillQf());
		// Only rows with isbalancestate false are listed.
		e.getQFilters().add(new QFilter("isbalancestate", "=", Boolean.FALSE));
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// Runs only when viewstatement returned a result and that result is a success; print
		// preview then goes through beforeDoOperation above.
		if ("viewstatement".equals(operate.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			this.getView().invokeOperation("printpreview");
		}
	}
}
