// Stand-in for the host platform (kd.bos): the local folder (java.io.tmpdir/conm-files) behind the file
// service, the temp file cache and attachment URLs. A path is relative to it ("/conm/a/b.doc"); a full
// URL is the file: URL of that file. Host.reset empties it.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public final class FileFolder {
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "conm-files");
    private static int next;

    private FileFolder() {
    }

    public static File root() {
        ROOT.mkdirs();
        return ROOT;
    }

    /** A number for unique folder names, counted from 1 after each reset. */
    public static synchronized int next() {
        return ++next;
    }

    /** The path of a URL: a full URL of the folder is taken back to its path, a path stays as it is. */
    public static String path(String url) {
        if (url == null || !url.startsWith("file:")) {
            return url;
        }
        String rel = root().toPath().relativize(new File(URI.create(url)).toPath()).toString();
        return "/" + rel.replace(File.separatorChar, '/');
    }

    public static String url(String path) {
        return file(path).toURI().toString();
    }

    public static File file(String pathOrUrl) {
        return new File(root(), path(pathOrUrl));
    }

    /** Writes the stream to the path (or, when asked and the path exists, to a new name beside it). */
    public static String write(String path, InputStream in, boolean newWhenExists) {
        File f = file(path);
        for (int i = 1; newWhenExists && f.exists(); i++) {
            int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
            f = file(path.substring(0, dot) + "(" + i + ")" + path.substring(dot));
        }
        try {
            f.getParentFile().mkdirs();
            java.nio.file.Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path(f.toURI().toString());
    }

    public static synchronized void clear() {
        next = 0;
        if (!ROOT.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> all = java.nio.file.Files.walk(ROOT.toPath())) {
            all.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).filter(f -> !f.equals(ROOT)).forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
