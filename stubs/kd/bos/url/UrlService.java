// Stand-in for the host platform (kd.bos): URLs of the server; the domain is the local file folder
// (kd.bos.host.FileFolder), so an attachment's full URL is the file: URL of its file.
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import kd.bos.host.FileFolder;

public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return FileFolder.root().toURI().toString();
    }

    /** The full URL of an attachment path (given URL-encoded, as the callers do). */
    public static String getAttachmentFullUrl(String path) {
        try {
            return FileFolder.url(URLDecoder.decode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
