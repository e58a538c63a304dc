// Stand-in for the host platform (kd.bos): uploaded files waiting to be kept, as files under
// /tempfile/<n>/ of the local file folder (kd.bos.host.FileFolder); the url is that path.
package kd.bos.cache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.host.FileFolder;

public class TempFileCache {
    /** The host's part: keeps an uploaded file and returns its url. */
    public String saveAsUrl(String name, InputStream in) {
        return FileFolder.write("/tempfile/" + FileFolder.next() + "/" + name, in, false);
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(FileFolder.file(url));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(String url) {
        FileFolder.file(url).delete();
    }
}
