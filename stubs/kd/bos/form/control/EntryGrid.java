// Stand-in for the host platform (kd.bos): the grid of an entry; the host raises its row clicks,
// hyperlink clicks and data binding.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The host's part: the user focuses (and selects) a row, optionally a cell of it, and may select more rows. */
    public void focus(int row, String field, int... alsoSelected) {
        getEntryState().setFocus(row, field);
        selectRows = new int[alsoSelected.length + 1];
        selectRows[0] = row;
        System.arraycopy(alsoSelected, 0, selectRows, 1, alsoSelected.length);
        for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The host's part: the user clicks a hyperlink cell. */
    public void fireHyperLinkClick(String field, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, field, row));
        }
    }

    /** The host's part: the grid binds its data. */
    public void fireBindData() {
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }
}
