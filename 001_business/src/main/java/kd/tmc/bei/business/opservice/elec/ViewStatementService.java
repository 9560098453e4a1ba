package kd.tmc.bei.business.opservice.elec;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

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
 * 查看电子对账单：每张有对账单文件的记录在新页签中打开其文件（查看或打印预览）
 */
public class ViewStatementService {

    public void openStatementById(IFormView view, Object[] pks, String operateKey) {
        DynamicObject[] statements = BusinessDataServiceHelper.load("bei_elecbalancestate", "id,billno,fileservicepath",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
        String caption = "printpreview".equals(operateKey)
                ? ResManager.loadKDString("打印预览", "ViewStatementService_0", "tmc-bei-business")
                : ResManager.loadKDString("查看对账单", "ViewStatementService_1", "tmc-bei-business");
        int opened = 0;
        for (DynamicObject statement : statements) {
            String path = statement.getString("fileservicepath");
            if (EmptyUtil.isBlank(path)) {
                continue;
            }
            String url = new NotePrintService().createPdfUrl(new LocaleString(statement.getString("billno")), readFile(path));
            if (EmptyUtil.isBlank(url)) {
                continue;
            }
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bos_printpreview");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("src", url);
            param.setCaption(caption);
            view.showForm(param);
            opened++;
        }
        if (opened == 0) {
            view.showTipNotification(ResManager.loadKDString("所选对账单没有对账单文件。", "ViewStatementService_2", "tmc-bei-business"));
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
