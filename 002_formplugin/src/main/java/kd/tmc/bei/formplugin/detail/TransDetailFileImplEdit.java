/*
 * Runs a three-step wizard dialog that uploads transaction detail files, recognizes them in the
 * background and lets the user pick successful results to import. The model field stepstatus holds
 * the step (1 upload, 2 recognizing, 3 results), and each change to it updates the wizard and the
 * button visibility. Clicking upload caches the attachment list, starts the progress bar, submits
 * a TransDetailFileTask to a thread pool and moves to step 2. The progress bar calls onProgress,
 * which reads progress and resultJson from the page cache; at 100 it fills the result grid and
 * preselects the successful rows. Confirming returns the request id, name and url of the selected
 * successful rows to the parent as JSON, then closes the dialog.
 */
package kd.tmc.bei.formplugin.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 交易明细文件识别回单弹窗
 */
public class TransDetailFileImplEdit extends AbstractTmcBillEdit implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(TransDetailFileImplEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Upload and confirm are routed through click, and the progress bar calls back onProgress
        // on this same instance.
        addClickListeners("btnupload","btnok","btndisimport");

        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // stepstatus is parsed from its string form. At step 1 the result buttons are hidden, and
        // they come back only when setViewByStep reaches step 3.
        int stepStatus = Integer.parseInt(this.getModel().getValue("stepstatus").toString());
        if(1 == stepStatus){
            this.getView().setVisible(Boolean.FALSE, new String[]{"btndisimport", "btnok"});
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("stepstatus".equals(name)){
            setViewByStep();
        }
    }

    private void setViewByStep() {
        Wizard wizard = this.getControl("wizardap");
        int stepStatus = Integer.parseInt(this.getModel().getValue("stepstatus").toString());
        // The wizard's step index is zero-based, so stepstatus 3 maps to currentStep 2.
        Map<String, Object> currentStepMap = Collections.singletonMap("currentStep", stepStatus - 1);
        wizard.setWizardCurrentStep(currentStepMap);
        if(2 == stepStatus){
            //识别中
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnupload"});
        }else if (3 == stepStatus){
            //识别结果
            this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"btndisimport","btnok"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        if("btnupload".equals(key)){
            this.beginTask();
        } else if ("btnok".equals(key)) {
            this.importData();
        }
    }

    @Override
    public void onProgress(ProgressEvent evet) {
        // A missing cache value counts as 10, so the bar shows 10% until a value appears; values
        // below 100 are passed to the bar unchanged.
        int cachedProgress = this.getPageCache().get("progress") == null
                ? 10
                : Integer.parseInt(this.getPageCache().get("progress"));
        int progress;

        //未到100时只更新进度，到100后展示识别结果
        if (cachedProgress < 100) {
            progress = cachedProgress;
            evet.setProgress(progress);
        }else {
            String resultJson = this.getPageCache().get("resultJson");

            progress = 100;
            evet.setProgress(progress);
            // Setting step 3 through the model fires propertyChanged, which hides cancel and shows
            // the import buttons before the grid is filled.
            getModel().setValue("stepstatus", 3);

            List<Integer> successIndex = this.setFileValidateEntity(resultJson);
            Tab tabap = this.getControl("tabap");
            tabap.activeTab("tabimport");

            EntryGrid entryGrid = this.getView().getControl("entryentity");

            // The indexes match grid rows because the entry is cleared and rows are added in
            // result order; each is selected so confirm can import them directly.
            entryGrid.selectRows(successIndex.stream().mapToInt(i -> i).toArray(), 0);
        }
    }

    /**
     * Parses the JSON array of results, converts each to a DealResultBean, writes one grid row per
     * result and counts by status. For example, statuses S, F, S give success 2, failure 1 and
     * returned indexes [0, 2]. A status other than S or F is still written as a row but is counted
     * in neither total.
     */
    private List<Integer> setFileValidateEntity(String json){
        List<Object> dealResults = JSON.parseObject(json, List.class);

        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("requestid",new Object[0]);
        vs.addField("filename",new Object[0]);
        vs.addField("fileurl",new Object[0]);
        vs.addField("status",new Object[0]);
        vs.addField("failurereason",new Object[0]);
        vs.addField("prevalidate",new Object[0]);

        int success = 0, failure = 0;
        List<Integer> successIndex = new ArrayList<>(10);

        for (int i = 0; i < dealResults.size(); i++) {
            Object dealResult = dealResults.get(i);
            // The cast relies on fastjson giving back a JSONObject for each element of the parsed
            // list.
            DealResultBean result = ((JSONObject) dealResult).toJavaObject(DealResultBean.class);
            vs.addRow(new Object[]{
                    result.getRequestId(),
                    result.getFileName(),
                    result.getFileURL(),
                    result.getStatus(),
                    result.getFailureReason(),
                    result.getPreValidate()

            });
            if ("F".equals(result.getStatus())) {
                failure++;
            } else if ("S".equals(result.getStatus())) {
                success++;
                successIndex.add(i);
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        //清空分录数据
        model.deleteEntryData("entryentity");

        //批量写入期间标记为初始化
        model.beginInit();
        model.setValue("success", ResManager.loadKDString("%s张识别成功", "TransDetailFileImplEdit_0", "tmc-bei-formplugin", String.valueOf(success)));
        model.setValue("failure", ResManager.loadKDString("%s张识别失败", "TransDetailFileImplEdit_1", "tmc-bei-formplugin", String.valueOf(failure)));

        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        // After the batch write, the grid and both counters are refreshed explicitly.
        this.getView().updateView("entryentity");
        this.getView().updateView("success");
        this.getView().updateView("failure");

        return successIndex;
    }

    private void beginTask(){
        AttachmentPanel control = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentData = control.getAttachmentData();

        // The list is cached before the empty check, so even an empty upload overwrites dataJson.
        String dataJson = JSON.toJSONString(attachmentData);
        this.getPageCache().put("dataJson",dataJson);
        if (attachmentData.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作", "ElecImageUploadEdit_0", "tmc-bei-formplugin"));
        } else {
            // The bar is started and the attachment count is stored as total before the task is
            // submitted. The task gets the current request context and page id because it runs on
            // another thread.
            this.start();
            this.getPageCache().put("total", String.valueOf(attachmentData.size()));
            TransDetailFileTask task = new TransDetailFileTask(RequestContext.get(), this.getView().getPageId());
            ThreadPools.executeOnce("detailtaks", task);
            // Moving to step 2 hides the upload button through propertyChanged.
            this.getModel().setValue("stepstatus", 2);
            Tab tabap = this.getControl("tabap");
            tabap.activeTab("tabrecongnize");
        }
    }

    private void start(){
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.start();
        progressBar.setPercent(0, ResManager.loadKDString("开始执行...", "ElecImageUploadEdit_1", "tmc-bei-formplugin"));
        this.getPageCache().put("progressBar", "true");
    }


    /**
     * Only selected rows with status S are returned, and selected failed rows are dropped. If none
     * remain, a tip is shown and the dialog stays open. For example, selecting two rows with
     * statuses S and F returns one map.
     */
    private void importData(){
        EntryGrid entry = this.getControl("entryentity");

        int[] rows = entry.getSelectRows();
        if(null != rows && 0 != rows.length){
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<DynamicObject> imports = Arrays.stream(rows).boxed().map(entryEntity::get).filter(t -> "S".equals(t.getString("status"))).collect(Collectors.toList());
            if(EmptyUtil.isEmpty(imports)){
                this.getView().showTipNotification(ResManager.loadKDString("没有识别成功的文件，无需引入", "TransDetailFileImplEdit_3", "tmc-bei-formplugin"));
                return;
            }
            List<Map<String, String>> list = imports.stream().map(t -> {
                Map<String, String> map = new HashMap<>(6);
                map.put("requestid", t.getString("requestid"));
                map.put("filename", t.getString("filename"));
                map.put("fileurl", t.getString("fileurl"));
                return map;
            }).collect(Collectors.toList());

            // The list is serialized under the single key data. Closing right after the return
            // hands it to the parent.
            Map<String,String> returnMap = Collections.singletonMap("data", SerializationUtils.toJsonString(list));
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要引入的数据后操作", "TransDetailFileImplEdit_2", "tmc-bei-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if("viewdetail".equals(operateKey)){
            this.showDetailForm();
        }
    }
    /**
     * Opens bei_transdetail_filedata modally for the current grid row and passes that row's
     * requestid as the custom parameter file.
     */
    private void showDetailForm(){

        IDataModel model = this.getModel();
        DynamicObject row = model.getEntryRowEntity("entryentity",model.getEntryCurrentRowIndex("entryentity"));
        String file = row.getString("requestid");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bei_transdetail_filedata");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("file", file);
        this.getView().showForm(showParameter);


    }

}
