/*
 * Opens stored PDF files of electronic documents in print-preview tabs. openFiles loads the
 * records by id and skips any without a fileservicepath. It reads each remaining file from the
 * attachment file service and has NotePrintService turn it into a preview URL named after the
 * record's number, then opens bos_printpreview in a new main tab for each URL. If no tab opened, a
 * tip is shown. openReceiptById applies this to electronic receipts, and ViewStatementService
 * reuses openFiles for statements.
 */
package kd.tmc.bei.business.opservice.elec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import com.google.common.io.ByteStreams;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 查看电子回单：每张有回单文件的回单在新页签中打开其打印预览（电子对账单同样打开）
 */
public class ViewReceiptService {

    public void openReceiptById(IFormView view, Object[] receiptPks) {
        openFiles(view, "bei_elecreceipt", "receiptno", receiptPks,
                ResManager.loadKDString("电子回单", "ViewReceiptService_0", "tmc-bei-business"),
                ResManager.loadKDString("所选电子回单没有回单文件。", "ViewReceiptService_1", "tmc-bei-business"));
    }

    /** 每张有文件的单据在新页签中打开其打印预览；一张也没打开时提示 noFileTip */
    static void openFiles(IFormView view, String entityName, String numberField, Object[] pks, String caption, String noFileTip) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id," + numberField + ",fileservicepath",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
        int opened = 0;
        for (DynamicObject bill : bills) {
            String path = bill.getString("fileservicepath");
            if (EmptyUtil.isBlank(path)) {
                continue;
            }
            String url = new NotePrintService().createPdfUrl(new LocaleString(bill.getString(numberField)), readFile(path));
            if (EmptyUtil.isBlank(url)) {
                continue;
            }
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bos_printpreview");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The preview form takes the PDF address from the src custom parameter.
            param.setCustomParam("src", url);
            param.setCaption(caption);
            view.showForm(param);
            opened++;
        }
        // Because only opened tabs are counted, the tip appears both when no record has a path and
        // when no URL could be made.
        if (opened == 0) {
            view.showTipNotification(noFileTip);
        }
    }

    private static byte[] readFile(String path) {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            byte[] data = ByteStreams.toByteArray(in);
            // A file-service reply containing the text "file is not exist" is treated as no file,
            // and an empty array is returned instead of the reply.
            return new String(data, java.nio.charset.StandardCharsets.UTF_8).contains("file is not exist") ? new byte[0] : data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
