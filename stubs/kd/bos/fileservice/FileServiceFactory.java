// Stand-in for the host platform (kd.bos): gives the attachment file service.
package kd.bos.fileservice;

import kd.bos.fileservice.impl.AttachmentFileService;

public final class FileServiceFactory {
    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return new AttachmentFileService();
    }
}
