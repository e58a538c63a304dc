// Stand-in for the host platform (kd.bos): extensions of the file service; the attachment one turns an
// attachment url into its storage path.
package kd.bos.fileservice.extension;

import kd.bos.service.attachment.FilePathService;

public final class FileServiceExtFactory {
    private FileServiceExtFactory() {
    }

    public static FilePathService getAttachFileServiceExt() {
        return new FilePathService();
    }
}
