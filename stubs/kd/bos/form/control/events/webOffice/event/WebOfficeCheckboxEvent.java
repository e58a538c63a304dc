// Stand-in for the host platform (kd.bos): the document editor answers with the document's check boxes.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeCheckboxEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeCheckboxEvent(Object source) {
        super(source);
    }
}
