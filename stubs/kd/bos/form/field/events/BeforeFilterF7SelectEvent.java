// Stand-in for the host platform (kd.bos): an F7 of a list's filter panel is about to open.
package kd.bos.form.field.events;

public class BeforeFilterF7SelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }
}
