// Stand-in for the host platform (kd.bos): listener of the document editor's answers.
package kd.bos.form.control.events.webOffice;

import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;

public interface WebOfficeDataListener {
    void onGetAllBookmarks(WebOfficeBookmarkEvent e);

    void onGetAllCheckBoxes(WebOfficeCheckboxEvent e);

    void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent e);

    void onGetDocChangeCheckResult(WebOfficeDocChangeEvent e);

    void onGetTextByBookmark(WebOfficeBookmarkValueEvent e);

    void onIsFieldRevise(WebOfficeIsFieldReviseEvent e);

    void onSendOpenStatus(WebOfficeOpenStatusEvent e);
}
