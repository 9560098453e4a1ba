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
 * 查看电子回单：每张有回单文件的回单在新页签中打开其打印预览
 */
public class ViewReceiptService {

    public void openReceiptById(IFormView view, Object[] receiptPks) {
        DynamicObject[] receipts = BusinessDataServiceHelper.load("bei_elecreceipt", "id,receiptno,fileservicepath",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(receiptPks))});
        int opened = 0;
        for (DynamicObject receipt : receipts) {
            String path = receipt.getString("fileservicepath");
            if (EmptyUtil.isBlank(path)) {
                continue;
            }
            String url = new NotePrintService().createPdfUrl(new LocaleString(receipt.getString("receiptno")), readFile(path));
            if (EmptyUtil.isBlank(url)) {
                continue;
            }
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bos_printpreview");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("src", url);
            param.setCaption(ResManager.loadKDString("电子回单", "ViewReceiptService_0", "tmc-bei-business"));
            view.showForm(param);
            opened++;
        }
        if (opened == 0) {
            view.showTipNotification(ResManager.loadKDString("所选电子回单没有回单文件。", "ViewReceiptService_1", "tmc-bei-business"));
        }
    }

    private byte[] readFile(String path) {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            byte[] data = ByteStreams.toByteArray(in);
            return new String(data, java.nio.charset.StandardCharsets.UTF_8).contains("file is not exist") ? new byte[0] : data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
