// Stand-in for the host platform (kd.bos): the file service (files by path).
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    boolean exists(String path);

    InputStream getInputStream(String path);

    /** Stores the file and returns the path it was stored under. */
    String upload(FileItem item);
}
