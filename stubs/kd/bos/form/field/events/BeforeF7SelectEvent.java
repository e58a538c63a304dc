// Stand-in for the host platform (kd.bos): an F7 lookup is about to open.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

/**
 * Carries the field, the row (-1 for a header field) and the lookup parameter of an F7 about to
 * open, plus a cancel flag.
 */
public class BeforeF7SelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final transient IDataEntityProperty property;
    private final int row;
    private final transient FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
