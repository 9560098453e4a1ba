// Stand-in for the platform's attachment panel: files the user uploads go to the temp file cache; the panel lists them.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    /** The user's upload of one file: name, temp-cache url and last modified time, as the client sends them. */
    public void upload(String name, byte[] content) {
        Map<String, Object> file = new HashMap<>();
        file.put("name", name);
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content), 7200));
        file.put("lastModified", System.currentTimeMillis());
        attachmentData.add(file);
    }

    public void addUploadListener(UploadListener listener) {
        // The user's upload is fired by the host through the form plug-ins; nothing is kept here.
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }
}
