/*
 * Drives a modal progress page for a background transaction-detail import. Once data is bound, the
 * page's JSON payload and app id are put into its page cache, and a task is handed to a thread
 * pool with this page's id. The progress bar then polls onProgress, which reads "progress" and
 * "rest" from the same page cache. At 100 the page hands "success" back to its parent and closes.
 * The cancel operation, once confirmed, posts a cancel flag in the app cache keyed by this page's
 * id and then closes the page.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>执行过程页面</p>
 */
public class TransDetailFileProcessEdit extends AbstractFormPlugin implements ProgresssListener {
	private static final Log logger = LogFactory.getLog(TransDetailFileProcessEdit.class);
	private static final String CACHE_FILE_JOB = "file_job";
	private static final String CACHE_TASK_ID = "task_id";
	
	@Override
	public void initialize() {
		super.initialize();
		ProgressBar progressBar = this.getView().getControl("progressbarap");
        // The listener is attached and the bar started only while the bar is at 0, so a bar that
        // already shows progress is not restarted; setting it to 1 moves it off 0 with a starting
        // message.
        if (progressBar.getPercent() == 0) {
            progressBar.addProgressListener(this);
            progressBar.start();
            progressBar.setPercent(1, ResManager.loadKDString("开始执行...", "ElecImageUploadEdit_1", "tmc-bei-formplugin"));
        }

	}
	
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        beginTask();
    }
	private void beginTask() {
    	FormShowParameter parameter = getView().getFormShowParameter();
    	String data = (String)parameter.getCustomParam("data");
        // The task receives the request context, page id and app id but not the payload, so the
        // payload has to be reachable through this page's cache before the task starts.
        this.getPageCache().put("dataJson", data);
    	String appId = parameter.getAppId();
    	// Falls back to the service app id when the form was opened without an app id; the chosen
    	// value also selects the app cache that later holds the cancel flag.
    	if(EmptyUtil.isBlank(appId)) {
    		appId = parameter.getServiceAppId();
    	}
    	this.getPageCache().put("appId", appId);
		TransDetailImportTask task = new TransDetailImportTask(RequestContext.get(), this.getView().getPageId(), appId);
		ThreadPools.executeOnce("importtask", task);
	}

	@Override
	public void onProgress(ProgressEvent evet) {
        // A missing cached value counts as 10, so the bar shows some progress before the first
        // write; e.g. a cached "45" shows 45% and keeps polling, while 100 or more ends the page.
        int progress = this.getPageCache().get("progress") == null ? 10 : Integer.parseInt(this.getPageCache().get("progress"));
        if (progress < 100) {
            // 获取当前的进度
        	evet.setProgress(progress);
            this.getModel().setValue("percent", progress + "%");
            String rest = this.getPageCache().get("rest");
            // Without a cached "rest" value the tip shows 5 seconds remaining.
            rest = EmptyUtil.isBlank(rest)?"5":rest;
            this.getModel().setValue("tip", ResManager.loadKDString("正在进行数据引入，大约剩余%ss", "TransDetailFileProcessEdit_0", "tmc-bei-formplugin", rest));
        } else {
        	evet.setProgress(100);
        	this.getView().returnDataToParent("success");
            this.getView().close();
        }
		
	}
	/**
	 * 点击取消按钮确认终止引入任务
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("cancelimport".equals(args.getOperateKey())) {
			this.getView().showConfirm(ResManager.loadKDString("您确认要终止引入任务?", "ImportingPlugin_12", "bos-import"),
					MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("CLOSE_CONFIRMED_SUSPEND", this));
		}
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("CLOSE_CONFIRMED_SUSPEND".equals(callBackId)) {
			// The flag goes to the app cache of the app id cached in beginTask, keyed as
			// "importCancel" plus this page id, so each import page has its own flag.
			AppCache.get(getPageCache().get("appId"))
					.put("importCancel" + getView().getPageId(), Boolean.TRUE.toString());
			getView().close();

		}
	}
	
	
}
