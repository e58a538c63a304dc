// Stand-in for the host platform (kd.bos): an entry grid binds its data.
package kd.bos.form.control.events;

public class EntryGridBindDataEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
