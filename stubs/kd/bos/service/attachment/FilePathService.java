// Stand-in for the host platform (kd.bos): turns an attachment url into its path in the file service
// (a full url of the local file folder back to its path; a path stays as it is).
package kd.bos.service.attachment;

import kd.bos.host.FileFolder;

public class FilePathService {
    public String getRealPath(String url) {
        return FileFolder.path(url);
    }
}
