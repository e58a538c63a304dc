// Stand-in for the host platform (kd.bos): the edit control of a base data field, whose F7 lookup the
// host opens after its listeners set their filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The host's part: the user opens the F7 lookup on a row (-1 for a header field). */
    public BeforeF7SelectEvent fireBeforeF7Select(int row) {
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(getProperty().getRefEntity());
        lookup.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, getProperty(), row, lookup);
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(e);
        }
        return e;
    }

    /** Opens the F7 lookup, as a click on the field's button does. */
    public void click() {
        BeforeF7SelectEvent e = fireBeforeF7Select(-1);
        if (!e.isCancel()) {
            getView().showForm(e.getFormShowParameter());
        }
    }
}
