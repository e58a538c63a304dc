// Stand-in for the host platform (kd.bos): loads the rows of a list.
package kd.bos.mvc.list;

public class ListDataProvider {
    /** When all rows are selected: true fetches only their primary keys. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    /** The host's part: asks the provider how it fetches all selected rows. */
    public boolean onlyPK4SelectedAllRows() {
        return isOnlyPK4SelectedAllRows();
    }
}
