/*
 * Runs an attachment upload page: the user attaches files and confirms, and the page starts a
 * background ImportTask while a progress bar polls the page cache. State passes only through that
 * cache. click writes dataJson and total, and onProgress reads progress and fieldJson. Once
 * progress reaches 100, onProgress returns fieldJson and total to the parent form and closes the
 * page.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.threads.ThreadPools;

/**
 * @Description: 电子回单导入上传页面
 */
public class ElecImageUploadEdit extends AbstractBillPlugIn implements UploadListener,ProgresssListener {
	

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The result panel and progress bar stay hidden until a confirmed upload, when click
		// reveals them.
		this.getView().setVisible(false, new String[] { "flexpanelap2","progressbarap"});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		AttachmentPanel control = (AttachmentPanel) this.getControl("attachmentpanelap");
		control.addUploadListener(this);
		
		Button button = (Button) this.getControl("btn_ok");
		button.addClickListener(this);
		
		ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
		progressBar.addProgressListener(this);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button button = (Button) evt.getSource();
		String key = button.getKey();
		if ("btn_ok".equals(key)) {
			AttachmentPanel control = (AttachmentPanel) this.getControl("attachmentpanelap");
			List<Map<String, Object>> attachmentData = control.getAttachmentData();
			// The attachment list is cached as JSON before the empty check, so dataJson is written
			// even when nothing was uploaded.
			String dataJson = JSON.toJSONString(attachmentData);
			this.getPageCache().put("dataJson", dataJson);
			if (attachmentData.size() == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作", "ElecImageUploadEdit_0",
						"tmc-bei-formplugin", new Object[0]));
				return;
			} else {
				this.getView().setVisible(false, new String[] { "flexpanelap1" });
				this.getView().setVisible(true, new String[] { "flexpanelap2" });
				this.getView().setVisible(true, new String[] { "progressbarap" });//展示进度条
				this.getView().setVisible(false, new String[] { "btn_ok" });//隐藏按钮
				this.start();
			}
			// Reached only with at least one attachment, because the empty case returns above. The
			// count is stored as text because the page cache holds strings.
			this.getPageCache().put("total", String.valueOf(attachmentData.size()));
			
			String appId = this.getView().getFormShowParameter().getAppId();
			// The task receives the current request context, page id and app id. It runs once on
			// the thread pool under the name importtaks, so click returns while the import
			// proceeds.
			ImportTask task = new ImportTask(RequestContext.get(),this.getView().getPageId(),appId);  
		    ThreadPools.executeOnce("importtaks" , task); 
		}
	}

	@Override
	public void onProgress(ProgressEvent evet) {
		// Progress is parsed from the cached string. With nothing cached yet the bar shows 10, and
		// any value of 100 or more ends the polling.
		int progress = this.getPageCache().get("progress") == null ? 10 :Integer.parseInt(this.getPageCache().get("progress"));
		if (progress < 100) {
			evet.setProgress(progress);
		} else {
			String fieldJson = this.getPageCache().get("fieldJson");
			String total = this.getPageCache().get("total");
			evet.setProgress(100);
			// At completion the parent receives fieldJson and total, either of which is null if it
			// was never cached.
			Map<String, String> returnMap = new HashMap<>();
			returnMap.put("fieldJson", fieldJson);
			returnMap.put("total", total);
			//调用父页面的回调函数
			this.getView().returnDataToParent(returnMap);
			this.getView().close();
		}
	}
	
	/**
	 * 开始显示动画效果
	 */
	private void start() {
		ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
		progressBar.start();

		progressBar.setPercent(0, ResManager.loadKDString("开始执行...", "ElecImageUploadEdit_1",
				"tmc-bei-formplugin", new Object[0]));
		// The progressBar flag records in the page cache whether the animation is running, and
		// stop sets it back to false.
		this.getPageCache().put("progressBar", "true");
	}
	
	/**
	 * 结束显示动画
	 */
	private void stop() {
		ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
		progressBar.stop();
		this.getPageCache().put("progressBar", "false");
	}
}
