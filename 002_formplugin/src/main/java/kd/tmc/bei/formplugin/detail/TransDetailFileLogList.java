/*
 * List plugin for transaction-detail file log records; its viewrecfile operation opens the stored
 * file in a print preview tab. After the operation, the fileurl of the current row is queried and
 * its bytes are read into memory from the attachment file service. NotePrintService turns those
 * bytes into a PDF url, which is shown with bos_printpreview in a new main tab of the parent view.
 * A blank file url, an IOException or a blank resulting url only logs a message and returns
 * without opening anything.
 */
package kd.tmc.bei.formplugin.detail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class TransDetailFileLogList extends AbstractTmcBillBaseList {

    private static final Log logger = LogFactory.getLog(TransDetailFileLogList.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if("viewrecfile".equals(operateKey)){
            this.showDetailPdfForm();
        }
    }

    private void showDetailPdfForm(){
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRow selectedRow = list.getCurrentSelectedRowInfo();
        // Looks up only the fileurl of the log record whose primary key matches the row under the
        // cursor.
        DynamicObject obj = QueryServiceHelper.queryOne("bei_transdetail_file_log", "fileurl", new QFilter("id", "=", selectedRow.getPrimaryKeyValue()).toArray());


        String sourcePdf = obj.getString("fileurl");
        if (EmptyUtil.isBlank(sourcePdf)) {
            logger.info("source pdf is empty");
            return;
        }


        String pdfUrl = getPdfUrl(sourcePdf);
        if (EmptyUtil.isBlank(pdfUrl)) {
            logger.info("can`t find pdf content");
            return;
        }

        FormShowParameter parm = new FormShowParameter();

        parm.setFormId("bos_printpreview");

        parm.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        parm.setCustomParam("src", pdfUrl);

        parm.setCaption(ResManager.loadKDString("查看文件", "TransDetailFileLogList_0", "tmc-bei-formplugin"));

        IFormView view = this.getView();
        // The preview is shown on the parent view, and sendFormAction is then called with that
        // parent view.
        view.getParentView().showForm(parm);
        view.sendFormAction(view.getParentView());
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks. If the bytes, decoded with the
     * default charset, contain the text "file is not exist", an empty array is returned instead of
     * the content.
     */
    private byte[] getPdfPutStream(String sourceUrl) throws IOException {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        InputStream ins = fs.getInputStream(sourceUrl);
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = ins.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        ins.close();
        if(bos.toString().contains("file is not exist")) {
            return new byte[0];
        }
        return bos.toByteArray();
    }
    /**
     * Any IOException while reading is logged with the source url and gives null, which the
     * caller's blank check treats as no content.
     */
    private String getPdfUrl(String sourcePdf) {
        try {
            byte[] cache = getPdfPutStream(sourcePdf);
            NotePrintService notePrintService = new NotePrintService();
            LocaleString localeString = new LocaleString("ssss");
            return notePrintService.createPdfUrl(localeString, cache);
        } catch (IOException e) {
            logger.error("source pdf {} read fail: {}", sourcePdf, e.getMessage());
        }
        return null;
    }

}
