// Stand-in for the host platform (kd.bos): a toolbar; the host raises its item clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> listeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The host's part: a user clicks an item. Returns false when a listener cancels. */
    public boolean fireItemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey));
        }
        // an item bound to the form's operation of the same key runs it
        if (getView() instanceof kd.bos.host.FormView
                && ((kd.bos.host.FormView) getView()).getEntityType().getOperations().containsKey(itemKey)) {
            getView().invokeOperation(itemKey);
        }
        return true;
    }
}
