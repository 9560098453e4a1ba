/*
 * Opens electronic balance statement files by reusing ViewReceiptService.openFiles on
 * bei_elecbalancestate, keyed by billno. The tab caption depends on whether the operation key is
 * printpreview.
 */
package kd.tmc.bei.business.opservice.elec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 查看电子对账单：每张有对账单文件的记录在新页签中打开其文件（查看或打印预览）
 */
public class ViewStatementService {

    public void openStatementById(IFormView view, Object[] pks, String operateKey) {
        // Any key other than printpreview, including null, gets the view-statement caption.
        String caption = "printpreview".equals(operateKey)
                ? ResManager.loadKDString("打印预览", "ViewStatementService_0", "tmc-bei-business")
                : ResManager.loadKDString("查看对账单", "ViewStatementService_1", "tmc-bei-business");
        ViewReceiptService.openFiles(view, "bei_elecbalancestate", "billno", pks, caption,
                ResManager.loadKDString("所选对账单没有对账单文件。", "ViewStatementService_2", "tmc-bei-business"));
    }
}
