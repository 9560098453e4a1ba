/*
 * Runs on a background thread to turn uploaded receipt images into electronic receipts. run reads
 * the file list from dataJson and uploads each temporary file to the attachment file service. It
 * then passes the stored file to OCR and calls saveReceipt, collecting one message per file name.
 * Progress is written after each file. At the end the messages are written as fieldJson and
 * progress is set to 100.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.ocr.impl.OcrServiceImpl;
import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

/**
 * <p>影像电子回单识别任务：上传图片，识别生成电子回单，进度与每个文件的结果写入页面缓存</p>
 */
public class ImportTask implements Runnable {
    private static final Log logger = LogFactory.getLog(ImportTask.class);
    private final RequestContext rc;
    private final String pageId;
    private final String appId;

    public ImportTask(RequestContext rc, String pageId, String appId) {
        this.rc = rc;
        this.pageId = pageId;
        this.appId = appId;
    }

    @Override
    public void run() {
        // Sets the captured context on this worker thread before the page cache and services are
        // used.
        RequestContext.set(rc);
        PageCache pageCache = new PageCache(pageId);
        List<?> attachmentData = JSON.parseObject(pageCache.get("dataJson"), List.class);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        FileService fs = FileServiceFactory.getAttachmentFileService();
        OcrServiceImpl osi = new OcrServiceImpl();
        // 文件名 -> 识别结果
        Map<String, String> fieldMap = new LinkedHashMap<>();
        for (int i = 0; i < attachmentData.size(); i++) {
            Map<?, ?> map = (Map<?, ?>) attachmentData.get(i);
            String name = (String) map.get("name");
            // The path is /elecreceipt/, then the lastModified value, then the name, so files with
            // the same name but different lastModified values get different paths.
            String path = "/elecreceipt/" + map.get("lastModified") + "/" + name;
            try (InputStream ins = tempFileCache.getInputStream((String) map.get("url"))) {
                String upload = fs.upload(new FileItem(name, path, ins));
                try (InputStream file = fs.getInputStream(upload)) {
                    // Passes the loop index, as a string, together with the stream to
                    // getTransDetailBean.
                    fieldMap.put(name, saveReceipt(osi.getTransDetailBean(file, String.valueOf(i)), upload));
                }
            } catch (Exception e) {
                // Any failure in uploading, reading or saving is logged and recorded as an
                // upload-failed message for that file. The loop then continues with the next file.
                logger.error(e);
                fieldMap.put(name, ResManager.loadKDString("%s上传失败", "ImportTask_0", "tmc-bei-formplugin", name));
            }
            // Progress after each file is capped at 99; for example, 1 of 4 files gives 25 and 4
            // of 4 gives 99. The 100 written after the loop marks completion.
            pageCache.put("progress", String.valueOf(Math.min(99, (i + 1) * 100 / attachmentData.size())));
        }
        logger.info("识别结果：" + fieldMap);
        // fieldJson is written before progress is set to 100, so a reader that waits for 100 finds
        // the messages already stored.
        pageCache.put("fieldJson", JSON.toJSONString(fieldMap));
        pageCache.put("progress", "100");
    }

    /**
     * 识别结果中每条数据生成一张影像电子回单，银行账号须为已有账户；返回该文件的结果说明
     */
    private String saveReceipt(OcrTransDetailBean bean, String filePath) {
        // A non-zero error code, or no data, returns a not-recognised message with the OCR
        // description, and nothing is saved.
        if (bean.getErrorCode() != 0 || bean.getData() == null || bean.getData().isEmpty()) {
            return ResManager.loadKDString("未识别出电子回单:%s", "ImportTask_1", "tmc-bei-formplugin", bean.getDescription());
        }
        List<DynamicObject> receipts = new ArrayList<>(bean.getData().size());
        for (Object item : bean.getData()) {
            JSONObject fields = (JSONObject) JSON.toJSON(item);
            String acctNo = fields.getString("bankaccountnumber");
            DynamicObject account = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,company,bank,defaultcurrency",
                    new QFilter[]{new QFilter("bankaccountnumber", "=", acctNo)});
            // An unknown account number ends the whole file at once. Receipts already built for
            // earlier items in that file are discarded, not saved.
            if (account == null) {
                return ResManager.loadKDString("银行账号%s不存在", "ImportTask_2", "tmc-bei-formplugin", acctNo);
            }
            DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("bei_elecreceipt");
            receipt.set("company", account.getDynamicObject("company"));
            receipt.set("accountbank", account);
            receipt.set("bank", account.getDynamicObject("bank"));
            receipt.set("currency", account.getDynamicObject("defaultcurrency"));
            receipt.set("receiptno", fields.getString("receiptno"));
            receipt.set("bizdate", fields.getDate("bizdate"));
            BigDecimal debit = fields.getBigDecimal("debitamount");
            BigDecimal credit = fields.getBigDecimal("creditamount");
            // Missing amounts are stored as zero, so a receipt with only a credit amount shows a
            // debit of 0.
            receipt.set("debitamount", debit == null ? BigDecimal.ZERO : debit);
            receipt.set("creditamount", credit == null ? BigDecimal.ZERO : credit);
            for (String key : new String[]{"oppunit", "oppbanknumber", "oppbank", "description", "bizrefno", "detailid"}) {
                receipt.set(key, fields.getString(key));
            }
            receipt.set("datasource", DataSourceEnum.FROMIMG.getValue());
            receipt.set("ismatch", Boolean.FALSE);
            receipt.set("fileservicepath", filePath);
            // The number comes from the bei_elecreceipt code rule for the account's company, with
            // no rule id given.
            receipt.set("billno", CodeRuleHelper.generateNumber("bei_elecreceipt", receipt, String.valueOf(account.getLong("company.id")), null));
            receipts.add(receipt);
        }
        SaveServiceHelper.save(receipts.toArray(new DynamicObject[0]));
        // The message reports how many receipts were saved from this file.
        return ResManager.loadKDString("识别成功%s张", "ImportTask_3", "tmc-bei-formplugin", receipts.size());
    }
}
