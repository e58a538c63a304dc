// Stand-in for the host platform (kd.bos): the document editor answers with whether a field was revised.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeIsFieldReviseEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeIsFieldReviseEvent(Object source) {
        super(source);
    }
}
