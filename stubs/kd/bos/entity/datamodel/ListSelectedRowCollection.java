// Stand-in for the host platform (kd.bos): the rows chosen in a list, handed back to the parent form.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
}
