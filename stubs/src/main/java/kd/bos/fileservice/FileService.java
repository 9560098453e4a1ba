// Stand-in for the platform's file service: files kept in memory by path.
package kd.bos.fileservice;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the item's content under its path and returns that path. */
    public String upload(FileItem item) {
        byte[] data;
        try {
            data = ByteStreams.toByteArray(item.getInStream());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(item.getPath(), data);
        return item.getPath();
    }

    /** The file's content; for an unknown path the service answers with an error text. */
    public InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        return new ByteArrayInputStream(data != null ? data : "file is not exist".getBytes(StandardCharsets.UTF_8));
    }
}
