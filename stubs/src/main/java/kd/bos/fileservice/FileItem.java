// Stand-in for the platform's file item: a file handed to the file service for upload.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String name;
    private final String path;
    private final InputStream inStream;

    public FileItem(String name, String path, InputStream inStream) {
        this.name = name;
        this.path = path;
        this.inStream = inStream;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInStream() {
        return inStream;
    }
}
