// Stand-in for the host platform (kd.bos): the browser document editor. It logs on the view what the
// plug-ins ask of it, keeps the open document's bookmarks (name -> text or table) as the plug-ins add
// and delete them, and raises its listeners' events when the host feeds the client's answers: the
// bookmark list, the saved document (an upload carrying the save's name and id), the other answers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.host.FormView;

public class WebOffice extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private Map<String, Object> bookmarks = new LinkedHashMap<>();
    private String document;
    private String saveName;
    private String saveId;

    private void log(String what) {
        ((FormView) getView()).log("weboffice " + getKey() + " " + what);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addDataListener(WebOfficeDataListener listener) {
        dataListeners.add(listener);
    }

    /** The open document (its url, "new word"), null when none. */
    public String document() {
        return document;
    }

    /** The bookmarks of the document: name -> text (String) or table (String[][]), null when not known. */
    public Map<String, Object> bookmarks() {
        return bookmarks;
    }

    /** The name the document is being saved under, null when no save is asked. */
    public String saveName() {
        return saveName;
    }

    public void open(String url) {
        document = url;
        bookmarks.clear();
        log("open " + url);
    }

    public void openNew(WebOfficeFileType type) {
        document = "new " + type;
        bookmarks.clear();
        log("openNew " + type);
    }

    public void close() {
        document = null;
        bookmarks.clear();
        log("close");
    }

    public void save(String fileName) {
        save(fileName, null);
    }

    public void save(String fileName, String id) {
        saveName = fileName;
        saveId = id;
        log("save " + fileName + (id == null ? "" : " id " + id));
    }

    public void addMarks(WebOfficeMark mark) {
        bookmarks.put(mark.getMarkKey(), mark.getMarkValue());
        log("addMarks " + mark.getMarkKey() + "=" + mark.getMarkValue());
    }

    public void modifyMarks(List<WebOfficeMark> marks) {
        List<String> changed = new ArrayList<>();
        for (WebOfficeMark mark : marks) {
            bookmarks.put(mark.getMarkKey(), mark.getMarkValue());
            changed.add(mark.getMarkKey() + "=" + mark.getMarkValue());
        }
        log("modifyMarks " + String.join(", ", changed));
    }

    public void addTable(String markKey, String[][] data) {
        bookmarks.put(markKey, data);
        log("addTable " + markKey + " " + JSON.toJSONString(data));
    }

    public void deleteMarks(List<String> markKeys) {
        markKeys.forEach(bookmarks::remove);
        log("deleteMarks " + markKeys);
    }

    public void locateMark(String markKey) {
        log("locateMark " + markKey);
    }

    public void getAllBookmarks(String requestId) {
        log("getAllBookmarks " + requestId);
    }

    /** The host's part: the client answers a bookmark request (with the document's names, or those kept). */
    public void fireBookmarks(String id, List<String> names) {
        if (names != null) {
            Map<String, Object> now = new LinkedHashMap<>();
            names.forEach(n -> now.put(n, bookmarks.get(n)));
            bookmarks = now;
        }
        for (WebOfficeDataListener l : new ArrayList<>(dataListeners)) {
            l.onGetAllBookmarks(new WebOfficeBookmarkEvent(this, id, new ArrayList<>(bookmarks.keySet())));
        }
    }

    /** The host's part: the client uploads the saved document (a file map of the temp file cache). */
    public void fireUpload(Map<String, Object> file) {
        file.put("id", saveId);
        saveName = null;
        saveId = null;
        log("upload " + file.get("name") + " " + file.get("url"));
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(new UploadEvent(this, new Object[] {file}, getKey()));
        }
    }

    /** The host's part: the client's other answers (openstatus, checkboxes, bookmarkcheck, docchange, text, revise). */
    public void fireAnswer(String event) {
        if (!Arrays.asList("openstatus", "checkboxes", "bookmarkcheck", "docchange", "text", "revise").contains(event)) {
            throw new IllegalArgumentException("unknown weboffice answer " + event);
        }
        for (WebOfficeDataListener l : new ArrayList<>(dataListeners)) {
            switch (event) {
                case "openstatus":
                    l.onSendOpenStatus(new WebOfficeOpenStatusEvent(this));
                    break;
                case "checkboxes":
                    l.onGetAllCheckBoxes(new WebOfficeCheckboxEvent(this));
                    break;
                case "bookmarkcheck":
                    l.onGetBookmarkCheckResult(new WebOfficeBookmarkCheckEvent(this));
                    break;
                case "docchange":
                    l.onGetDocChangeCheckResult(new WebOfficeDocChangeEvent(this));
                    break;
                case "text":
                    l.onGetTextByBookmark(new WebOfficeBookmarkValueEvent(this));
                    break;
                default:
                    l.onIsFieldRevise(new WebOfficeIsFieldReviseEvent(this));
            }
        }
    }
}
