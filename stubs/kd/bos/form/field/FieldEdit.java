// Stand-in for the host platform (kd.bos): the edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;

/**
 * Stores the field property and must-input flag; flag changes are logged on a host FormView.
 */
public class FieldEdit extends Control {
    private DynamicProperty property;
    private boolean mustInput;

    public DynamicProperty getProperty() {
        return property;
    }

    public void setProperty(DynamicProperty property) {
        this.property = property;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        if (getView() instanceof kd.bos.host.FormView) {
            ((kd.bos.host.FormView) getView()).log("must input " + mustInput + ": " + getKey());
        }
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
