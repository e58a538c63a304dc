// Stand-in for the host platform (kd.bos): the document editor answers with the document's open status.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeOpenStatusEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeOpenStatusEvent(Object source) {
        super(source);
    }
}
