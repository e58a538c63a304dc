// Stand-in for the host platform (kd.bos): the attachment file service, on the local file folder
// (kd.bos.host.FileFolder).
package kd.bos.fileservice.impl;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.host.FileFolder;

public class AttachmentFileService implements FileService {
    @Override
    public boolean exists(String path) {
        return path != null && FileFolder.file(path).isFile();
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(FileFolder.file(path));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String upload(FileItem item) {
        return FileFolder.write(item.getPath(), item.getInputStream(), item.isCreateNewFileWhenExists());
    }
}
