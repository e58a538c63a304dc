// Stand-in for the host platform (kd.bos): a form is about to open.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(Object source, FormShowParameter parameter) {
        super(parameter);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }
}
