// Stand-in for the host platform (kd.bos): opens a list (an F7 lookup or a list form).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Opens the form bos_list; the bill form, lookup flag and one filter holder are plain fields.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    @Override
    public String toString() {
        return super.toString() + " list of " + billFormId + " " + listFilterParameter;
    }
}
