/*
 * Tests the viewrecfile list operation of the transaction-detail file log. Each test saves a log
 * row with a file URL, opens the log list, selects that row and runs the operation. It then
 * inspects what the list's parent view shows. Store is cleared before each test so rows saved by
 * earlier tests never appear in a list.
 */
package kd.tmc.bei.formplugin.detail;

import static kd.tmc.bei.formplugin.Fixture.file;
import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.io.ByteStreams;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Store;

class TransDetailFileLogListTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject log(String fileurl) {
        return save("bei_transdetail_file_log", "billno", "REC-1", "fileurl", fileurl);
    }

    /**
     * Returns the list view, not the preview; callers look at list.getParentView() because that is
     * where the preview is expected to open.
     */
    private static FormView viewFile(DynamicObject log) {
        FormView list = Forms.openList("bei_transdetail_file_log");
        list.selectRows(log.getPkValue());
        list.invokeOperation("viewrecfile");
        return list;
    }

    @Test
    void viewFileOpensThePrintPreviewOfTheLoggedFile() throws Exception {
        FormView list = viewFile(log(file("/importfile/1/s.pdf", "%PDF-statement")));
        FormShowParameter preview = list.getParentView().lastShownForm().getFormShowParameter();
        assertEquals("bos_printpreview", preview.getFormId());
        assertEquals("查看文件", preview.getCaption());
        // The preview's src parameter is a temp-file cache key. Reading it back and comparing the
        // bytes proves the preview serves the logged file's content, not merely a form with the
        // right id.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(preview.getCustomParam("src"))) {
            assertArrayEquals("%PDF-statement".getBytes(StandardCharsets.UTF_8), ByteStreams.toByteArray(in));
        }
    }

    @Test
    void viewFileDoesNothingWhenTheFileIsMissingOrNotLogged() {
        // Two cases must open no form at all rather than an empty preview: a URL with no stored
        // file behind it, and a null URL.
        assertTrue(viewFile(log("/importfile/2/gone.pdf")).getParentView().getShownForms().isEmpty());
        assertTrue(viewFile(log(null)).getParentView().getShownForms().isEmpty());
    }
}
