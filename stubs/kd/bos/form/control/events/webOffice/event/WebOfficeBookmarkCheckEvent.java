// Stand-in for the host platform (kd.bos): the document editor answers with the result of a bookmark check.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeBookmarkCheckEvent(Object source) {
        super(source);
    }
}
