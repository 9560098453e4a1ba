/*
 * Runs in a pool thread to upload each file listed in a page's cached "dataJson", send it to OCR,
 * and route the recognised data to a configured handler class. Input and output both go through
 * the page cache of the given page id. "progress" is raised per handled file and capped at 99,
 * then "resultJson" receives one result per file, with status S or F and reasons, and "progress"
 * is set to 100 last. Upload and OCR failures are caught per file and recorded, so one bad file
 * does not stop the rest.
 */
package kd.tmc.bei.formplugin.detail;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.ocr.impl.OcrServiceImpl;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * <p>文件识别任务类</p>
 */
public class TransDetailFileTask implements Runnable{
	private static final Log logger = LogFactory.getLog(TransDetailFileTask.class);
	private RequestContext rc;
	private String pageId;
	
	public TransDetailFileTask(RequestContext rc, String pageId) {
        this.rc = rc;
        this.pageId = pageId;
    }
	
	@Override
	public void run() {
		// The captured request context is installed on the pool thread before doTask, so its
		// cache, file service and data calls run under the caller's context.
		RequestContext.set(rc);
		doTask();
	}
	
	/**
	 * <p>进行文件识别。</p>
	 */
	private void doTask() {
		PageCache pageCache = new PageCache(pageId);
		String dataJson = pageCache.get("dataJson");
		// Each element is read as a map holding "name", "url" (a temp file cache key) and
		// "lastModified".
		List attachmentData = JSON.parseObject(dataJson, List.class);
		
		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		FileService fs = FileServiceFactory.getAttachmentFileService();
		StringBuilder sb = new StringBuilder();
		int progress = 0, interval = 0;
		OcrServiceImpl osi = new OcrServiceImpl();
		List<DealResultBean> results = new ArrayList<>(10);
		// The interval is computed only for a non-empty list, which keeps getInterval from
		// dividing by zero.
		if(attachmentData.size()>0) {
			interval = this.getInterval(attachmentData.size());
		}
		for(int i =0; i < attachmentData.size(); i++) {
			DealResultBean result = new DealResultBean();
			Map map = (Map)attachmentData.get(i);
			// The builder is shared across files, so it is emptied before each new path is built.
			if(sb.length()!=0) {
				sb.delete(0, sb.length());
			}
			String name = (String)map.get("name");
			result.setFileName(name);
			try (InputStream ins = tempFileCache.getInputStream((String)map.get("url"))) {
				String lastModified = String.valueOf(map.get("lastModified"));
				// E.g. lastModified 1700 and name a.pdf give /importfile/1700/a.pdf, used as both
				// the name and the path of the uploaded item.
				sb.append("/").append("importfile").append("/").append(lastModified).append("/").append(name);
				String path = sb.toString();
				logger.info("文件path" + path);
				result.setFileURL(path);
				FileItem fi = new FileItem(path, path, ins);
				logger.info("文件pathfi"+fi);
				String upload = fs.upload(fi);
				logger.info("文件upload"+upload);
				// The file is read back through the location returned by upload, and the loop
				// index is passed to OCR as a string.
				try (InputStream insnew = fs.getInputStream(upload)) {
					OcrTransDetailBean transDetailBean = osi.getTransDetailBean(insnew,String.valueOf(i));
					logger.info("文件"+name+"请求id:" +transDetailBean.getRequestId());
					result.setRequestId(transDetailBean.getRequestId());
					saveReceipt(transDetailBean, result);
				}catch(Exception e){
					result.setStatus("F");	
					result.addFailureReason(ResManager.loadKDString("未成功解析:%s", "TransDetailFileTask_0", "tmc-bei-formplugin", e));
					logger.error(e);
					results.add(result);
					continue;
				}
				progress+=interval;
				// Capped at 99 so the recognition page, which shows the results at 100, waits until
				// every file is handled; only the final write sets 100.
				if(progress >=100) {
					progress =99;
				}
				pageCache.put("progress", String.valueOf(progress));
			}catch(Exception e){
				result.setStatus("F");
				result.setFailureReason(ResManager.loadKDString("%s上传失败", "TransDetailFileTask_1", "tmc-bei-formplugin", name));
				logger.error(e);
				results.add(result);
				continue;
			}
			results.add(result);
		}
		// With an empty input list no resultJson is written at all, though progress still reaches
		// 100.
		if(results.size()>0) {
			String resultJson = JSON.toJSONString(results);
			logger.info("返回json:" + resultJson);
			pageCache.put("resultJson", resultJson);
		}
		// 100 is written however many files failed, which lets the recognition page show the results.
		progress =100;
		pageCache.put("progress", String.valueOf(progress));
	}
	
	private int getInterval(int count) {
		// Divides to two decimals, then truncates: 3 files give 33.33 and then 33, 7 files give
		// 14.29 and then 14, and 1 file gives 100, later capped at 99. Any count above 100 gives
		// 0, so the bar does not move until the final 100.
		BigDecimal interval = BigDecimal.valueOf(100).divide(new BigDecimal(count), 2, RoundingMode.HALF_UP);
		return interval.intValue();
	}
	/**
	 * <p>保存回单。</p>
	 */
	private void saveReceipt(OcrTransDetailBean ocrReceiptBean,DealResultBean result) {
		// Only an error code of 0 leads to handler matching; the data is then searched as plain
		// text for each enabled setting's keyword.
		int errorCode = ocrReceiptBean.getErrorCode();
		if(errorCode == 0) {
			String jsonString = ocrReceiptBean.getData().toString();
			logger.info("识别结果数据：" + jsonString);
			Map<Object, DynamicObject> settings = TmcDataServiceHelper.loadFromCache("bei_ocrbankstate_set", "name,keyword,execlasspath", new QFilter[]{new QFilter("enable","=","1")});
			boolean isNotFound = true;
			// Settings are tried in the map's iteration order. The first one whose keyword occurs
			// in the data and whose class loads and runs ends the loop; a reflection failure
			// records a reason and moves on to the next matching setting.
			for(Map.Entry<Object, DynamicObject> entry : settings.entrySet()) {
				DynamicObject setting = entry.getValue();
				if(!jsonString.contains(setting.getString("keyword"))) {
					continue;
				}
				Method method;
				try {
					isNotFound = false;
					Class<?> clazz = Class.forName(setting.getString("execlasspath"));
					// The handler class needs a public no-argument constructor and a public ToDeal
					// method taking the OCR bean and the result, which it receives to fill in.
					method = clazz.getMethod("ToDeal", OcrTransDetailBean.class,DealResultBean.class);
					Object o = clazz.newInstance();
					method.invoke(o, ocrReceiptBean,result);
					break;
				} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    result.setStatus("F");
					result.addFailureReason(ResManager.loadKDString("调用%s执行类异常", "TransDetailFileTask_2", "tmc-bei-formplugin", setting.getString("name")));
					logger.error("调用" + setting.getString("name") + "执行类异常:" + e);
				}
			}
			if(isNotFound) {
		        result.setStatus("F");
				result.addFailureReason(ResManager.loadKDString("未确定文件的银行类别，请检查文件或修改文件识别配置", "TransDetailFileTask_3", "tmc-bei-formplugin"));
			}
		}else {
			result.setStatus("F");
			result.addFailureReason(ocrReceiptBean.getDescription());
			logger.error("json errorcode:" + errorCode);
			logger.error("json descriptinon:" + ocrReceiptBean.getDescription());
		}
		// S is set only if nothing marked the result F, so a handler that failed earlier in the
		// loop keeps the result at F even when a later one runs. Failed results get the
		// not-checked pre-validation label.
		if(!"F".equals(result.getStatus())) {
			result.setStatus("S");
		}else {
			result.setPreValidate(ResManager.loadKDString("未检验", "LeadInCheck_5", "tmc-bei-formplugin"));
		}
	}
}
