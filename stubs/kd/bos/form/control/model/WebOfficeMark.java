// Stand-in for the host platform (kd.bos): a bookmark of the document editor and its text.
package kd.bos.form.control.model;

public class WebOfficeMark {
    private final String markKey;
    private final String markValue;

    public WebOfficeMark(String markKey, String markValue) {
        this.markKey = markKey;
        this.markValue = markValue;
    }

    public String getMarkKey() {
        return markKey;
    }

    public String getMarkValue() {
        return markValue;
    }
}
