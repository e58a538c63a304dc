// Stand-in for the host platform (kd.bos): an attachment panel. It keeps its uploaded files (maps of
// uid, name, url, size, type), lists them in the page cache under "TampAttCache" + page id as the
// platform does, and raises its listeners' afterUpload / afterRemove. It also shows the bill's stored
// files (bos_attachment rows of the bill and panel), which the user may remove.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The host's part: the user uploads a file (already in the temp file cache). */
    public void upload(Map<String, Object> file) {
        attachments.add(file);
        IPageCache cache = getView().getPageCache();
        String key = "TampAttCache" + getView().getPageId();
        @SuppressWarnings("unchecked")
        Map<String, Object> temp = cache.get(key) == null ? new HashMap<>() : SerializationUtils.fromJsonString(cache.get(key), Map.class);
        @SuppressWarnings("unchecked")
        List<Object> files = (List<Object>) temp.computeIfAbsent(getKey(), k -> new ArrayList<>());
        files.add(file);
        cache.put(key, SerializationUtils.toJsonString(temp));
        ((FormView) getView()).log("upload " + getKey() + ": " + file.get("name") + " " + file.get("url"));
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.afterUpload(new UploadEvent(this, new Object[] {file}, getKey()));
        }
    }

    /** A file the panel shows from the store: a bos_attachment row of the bill, by uid or name. */
    private Map<String, Object> stored(String uidOrName) {
        FormView view = (FormView) getView();
        QFilter[] filters = {new QFilter("fbilltype", "=", view.getEntityId()), new QFilter("fattachmentpanel", "=", getKey()),
                new QFilter("finterid", "=", String.valueOf(view.getModel().getDataEntity().getPkValue())),
                new QFilter("fnumber", "=", uidOrName).or(new QFilter("fattachmentname", "=", uidOrName))};
        for (DynamicObject rec : Store.get().query("bos_attachment", filters)) {
            Map<String, Object> file = new HashMap<>();
            file.put("uid", rec.getString("fnumber"));
            file.put("name", rec.getString("fattachmentname"));
            file.put("url", rec.getString("ffileid"));
            return file;
        }
        throw new IllegalArgumentException("panel " + getKey() + " has no file " + uidOrName);
    }

    /** The host's part: the user removes a file of the panel, by uid or name. */
    public void remove(String uidOrName) {
        Map<String, Object> file = null;
        for (Map<String, Object> a : attachments) {
            if (uidOrName.equals(a.get("uid")) || uidOrName.equals(a.get("name"))) {
                file = a;
            }
        }
        if (file == null) {
            file = stored(uidOrName);
        }
        attachments.remove(file);
        ((FormView) getView()).log("remove " + getKey() + ": " + file.get("name"));
        for (UploadListener l : new ArrayList<>(listeners)) {
            l.afterRemove(new UploadEvent(this, new Object[] {file}, getKey()));
        }
    }
}
