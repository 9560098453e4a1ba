package kd.tmc.bei.formplugin.detail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.io.ByteStreams;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TransDetailFileLogListTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject log(String fileurl) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bei_transdetail_file_log");
        log.set("billno", "REC-1");
        log.set("fileurl", fileurl);
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log;
    }

    private static FormView viewFile(DynamicObject log) {
        FormView list = Forms.openList("bei_transdetail_file_log");
        list.selectRows(log.getPkValue());
        list.invokeOperation("viewrecfile");
        return list;
    }

    @Test
    void viewFileOpensThePrintPreviewOfTheLoggedFile() throws Exception {
        byte[] pdf = "%PDF-statement".getBytes(StandardCharsets.UTF_8);
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("s.pdf", "/importfile/1/s.pdf",
                new ByteArrayInputStream(pdf)));
        FormView list = viewFile(log(path));
        FormShowParameter preview = list.getParentView().lastShownForm().getFormShowParameter();
        assertEquals("bos_printpreview", preview.getFormId());
        assertEquals("查看文件", preview.getCaption());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(preview.getCustomParam("src"))) {
            assertArrayEquals(pdf, ByteStreams.toByteArray(in));
        }
    }

    @Test
    void viewFileDoesNothingWhenTheFileIsMissingOrNotLogged() {
        assertTrue(viewFile(log("/importfile/2/gone.pdf")).getParentView().getShownForms().isEmpty());
        assertTrue(viewFile(log(null)).getParentView().getShownForms().isEmpty());
    }
}
