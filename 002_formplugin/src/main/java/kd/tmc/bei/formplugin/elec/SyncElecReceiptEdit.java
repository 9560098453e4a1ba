/*
 * Backs a dialog whose result goes to the view that opened it. registerListener subscribes to the
 * btnok button. afterCreateNewData reads the caller's custom parameters into the model. click
 * reads the model back into a map that is passed to the parent view.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 同步电子回单对话框：预置调用方传来的日期与银行账户，确定后把所选账户与日期返回调用方，由调用方执行同步
 */
public class SyncElecReceiptEdit extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the OK button, so the dialog returns
        // nothing.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String startdate = showParameter.getCustomParam("startdate");
        // enddate is parsed only when startdate is present, using the same yyyy-MM-dd pattern. An
        // empty startdate leaves both dates at the form's defaults.
        if (EmptyUtil.isNoEmpty(startdate)) {
            this.getModel().setValue("startdate", DateUtils.stringToDate(startdate, "yyyy-MM-dd"));
            this.getModel().setValue("enddate", DateUtils.stringToDate(showParameter.getCustomParam("enddate"), "yyyy-MM-dd"));
        }
        String accountbank = showParameter.getCustomParam("accountbank");
        if (EmptyUtil.isNoEmpty(accountbank)) {
            // The parameter carries a single id. It is loaded as an am_acctbank_schedule record
            // and then wrapped into the multi-valued accountbank field, which is set without
            // firing change events.
            DynamicObject[] schedules = TmcDataServiceHelper.load(new Object[]{Long.valueOf(accountbank)}, EntityMetadataCache.getDataEntityType("am_acctbank_schedule"));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "accountbank",
                    TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "accountbank", schedules));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            DynamicObjectCollection accountbanks = (DynamicObjectCollection) this.getModel().getValue("accountbank");
            Map<String, Object> returnData = new HashMap<>(4);
            // The returned map always holds four entries, matching its initial capacity: the fixed
            // close marker, the account ids and the two dates.
            returnData.put("close", "close");
            // Each row of the multi-select field holds the chosen record in fbasedataid, so the
            // list collects those primary keys. An empty selection gives an empty list.
            returnData.put("accId", accountbanks.stream().map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
            returnData.put("startdate", this.getModel().getValue("startdate"));
            returnData.put("enddate", this.getModel().getValue("enddate"));
            // The map is handed to the parent view first, and only then does the dialog close
            // itself.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
