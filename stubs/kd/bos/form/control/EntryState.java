// Stand-in for the host platform (kd.bos): the focused cell of an entry grid.
package kd.bos.form.control;

public class EntryState {
    private int focusRow = -1;
    private String focusField;

    public int getFocusRow() {
        return focusRow;
    }

    public String getFocusField() {
        return focusField;
    }

    public void setFocus(int focusRow, String focusField) {
        this.focusRow = focusRow;
        this.focusField = focusField;
    }
}
