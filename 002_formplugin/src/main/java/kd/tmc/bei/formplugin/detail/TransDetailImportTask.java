/*
 * Runs on a background thread. run installs the captured request context, and then doTask calls
 * the fileimport operation once per file, in list order. The task shares dataJson, progress and
 * rest with the page through the page cache of the given pageId.
 */
package kd.tmc.bei.formplugin.detail;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * <p>文件引入任务类</p>
 * Imports the recognised files listed in the page cache "dataJson", one "fileimport" operation of
 * bei_transdetail_file_rec per file, and reports "progress" and the estimated seconds left ("rest").
 */
public class TransDetailImportTask implements Runnable {
    private static final Log logger = LogFactory.getLog(TransDetailImportTask.class);
    private RequestContext rc;
    private String pageId;
    private String appId;

    public TransDetailImportTask(RequestContext rc, String pageId, String appId) {
        this.rc = rc;
        this.pageId = pageId;
        this.appId = appId;
    }

    @Override
    public void run() {
        // Sets the captured context on the worker thread before any operation runs.
        RequestContext.set(rc);
        doTask();
    }

    private void doTask() {
        PageCache pageCache = new PageCache(pageId);
        List<Map> files = JSON.parseArray(pageCache.get("dataJson"), Map.class);
        long start = System.currentTimeMillis();
        for (int i = 0; i < files.size(); i++) {
            Map file = files.get(i);
            OperateOption option = OperateOption.create();
            option.setVariableValue("requestid", (String) file.get("requestid"));
            option.setVariableValue("filename", (String) file.get("filename"));
            option.setVariableValue("fileurl", (String) file.get("fileurl"));
            option.setVariableValue("appId", appId);
            option.setVariableValue("pageId", pageId);
            OperationResult result = OperationServiceHelper.executeOperate("fileimport", "bei_transdetail_file_rec",
                    new DynamicObject[0], option);
            // A cancelled or failed file is rolled back by its operation; the files after it are not imported.
            if (!result.isSuccess()) {
                logger.error("file import stopped at " + file.get("filename") + ": " + result.getMessage());
                break;
            }
            int done = i + 1;
            // Progress is capped at 99 during the loop; for example, 3 files give 33, 66 and then
            // 99 rather than 100. Only the write after the loop sets 100.
            pageCache.put("progress", String.valueOf(Math.min(done * 100 / files.size(), 99)));
            // Seconds left equal the average time per finished file multiplied by the files still
            // to do. For example, 20000 ms for 2 of 5 files gives 10000 ms each, times 3 files,
            // which is 30 seconds.
            pageCache.put("rest", String.valueOf((System.currentTimeMillis() - start) / done * (files.size() - done) / 1000));
        }
        // Written even when the loop stops at a failed file, so readers see 100 in both cases.
        pageCache.put("progress", "100");
    }
}
