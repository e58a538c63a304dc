// Stand-in for the host platform (kd.bos): a grid.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }
}
