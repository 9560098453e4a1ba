/*
 * List plugin for missing-record bills that refreshes the list after the completecheck or
 * missingrepair operations and opens a log form for the selected row. The log button is handled in
 * two steps: beforeItemClick cancels the click when no row id is selected, so itemClick only
 * passes a non-null id to showRecordLogForm.
 */
package kd.tmc.bei.formplugin.missing;

import java.util.Objects;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

import org.apache.commons.lang3.StringUtils;

public class MissingRecordList extends AbstractTmcBillBaseList {

    /**
     * Toolbar item key checked in both click handlers; LOG_FORM is the form they open.
     */
    private static final String BTN_LOG = "btn_log";
    private static final String LOG_FORM = "bei_missinglog";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equalsAny(operateKey, "completecheck", "missingrepair")) {
            // Reloads the list so rows changed by the check or repair show their new state.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (BTN_LOG.equals(evt.getItemKey())) {
            Long selectedId = this.getSelectedId();
            if (Objects.isNull(selectedId)) {
                // Cancelling here keeps itemClick from running for the log button without a
                // selected row.
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTN_LOG.equals(evt.getItemKey())) {
            showRecordLogForm(this.getSelectedId());
        }
    }

    private void showRecordLogForm(Long missingId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(LOG_FORM);
        // The log form receives the selected record's id through the custom parameter missingId.
        showParameter.setCustomParam("missingId", missingId);
        this.getView().showForm(showParameter);
    }
}
