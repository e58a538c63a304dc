// Stand-in for the host platform (kd.bos): the runner's commands for the document editor, trees,
// search boxes and uploads (upload, remove, tree, check, search, office).
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WebOffice;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * Runs one runner command, whose first word is a control key and whose rest is its argument. The
 * control is fetched with a type check, so a missing or wrong control fails with a message. upload
 * caches a local file and hands its url, name, uid, size and extension to a document editor, named
 * by its save name, or to an attachment panel. office sends either bookmarks or an answer, and
 * search drops surrounding quotes.
 */
final class Commands {
    private Commands() {
    }

    static void run(Runner runner, FormView view, String cmd, String rest, PrintStream out) {
        String[] a = rest.split("\\s+", 2);
        String arg = a.length > 1 ? a[1] : "";
        switch (cmd) {
            case "upload":
                upload(control(view, a[0], Object.class), new File(arg));
                break;
            case "remove":
                control(view, a[0], AttachmentPanel.class).remove(arg);
                break;
            case "tree":
                control(view, a[0], TreeView.class).clickNode(arg);
                break;
            case "check":
                control(view, a[0], TreeView.class).checkNode(arg);
                break;
            case "search":
                control(view, a[0], Search.class).fireEnter(arg.startsWith("\"") ? arg.substring(1, arg.lastIndexOf('"')) : arg);
                break;
            case "office":
                office(control(view, a[0], WebOffice.class), arg.split("\\s+"));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    private static <T> T control(FormView view, String key, Class<T> type) {
        Object c = view.getControl(key);
        if (!type.isInstance(c)) {
            throw new IllegalArgumentException("form " + view.getEntityId() + " has no " + type.getSimpleName() + " " + key);
        }
        return type.cast(c);
    }

    /** upload KEY FILE: the file goes to the temp file cache and the panel (or editor, for its save) gets it. */
    private static void upload(Object control, File f) {
        if (!f.isFile()) {
            throw new IllegalArgumentException("no file " + f);
        }
        WebOffice office = control instanceof WebOffice ? (WebOffice) control : null;
        String name = office != null && office.saveName() != null ? office.saveName() : f.getName();
        Map<String, Object> file = new HashMap<>();
        try (InputStream in = new FileInputStream(f)) {
            file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file.put("name", name);
        file.put("uid", AttachmentServiceHelper.generateUid());
        file.put("size", f.length());
        file.put("type", name.substring(name.lastIndexOf('.') + 1));
        if (office != null) {
            office.fireUpload(file);
        } else if (control instanceof AttachmentPanel) {
            ((AttachmentPanel) control).upload(file);
        } else {
            throw new IllegalArgumentException("not an attachment panel or document editor");
        }
    }

    /** office KEY bookmarks ID [name1,name2,...] (without names: the bookmarks kept), or office KEY ANSWER. */
    private static void office(WebOffice office, String[] a) {
        if ("bookmarks".equals(a[0])) {
            office.fireBookmarks(a[1], a.length > 2 ? Arrays.asList(a[2].split(",")) : null);
        } else {
            office.fireAnswer(a[0]);
        }
    }
}
