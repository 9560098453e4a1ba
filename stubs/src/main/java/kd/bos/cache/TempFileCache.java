// Stand-in for the platform's temporary file cache: uploaded files kept in memory by url.
package kd.bos.cache;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the content and returns the url it can be read back by. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        byte[] data;
        try {
            data = ByteStreams.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, data);
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        if (data == null) {
            throw new IllegalArgumentException("temp file not found: " + url);
        }
        return new ByteArrayInputStream(data);
    }
}
