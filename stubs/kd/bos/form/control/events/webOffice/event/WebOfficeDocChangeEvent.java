// Stand-in for the host platform (kd.bos): the document editor answers with the result of a document change check.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeDocChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeDocChangeEvent(Object source) {
        super(source);
    }
}
