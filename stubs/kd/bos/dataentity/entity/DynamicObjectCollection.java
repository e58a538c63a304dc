// Stand-in for the host platform (kd.bos): the rows of an entry (or of a multi-basedata field).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.host.Meta;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObject owner;
    private final transient EntityType rowType;

    public DynamicObjectCollection(DynamicObject owner, DynamicProperty prop) {
        this.owner = owner;
        this.rowType = Meta.rowType(prop);
    }

    public DynamicObjectCollection(EntityType rowType) {
        this.owner = null;
        this.rowType = rowType;
    }

    public EntityType getDynamicObjectType() {
        return rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    /** Inserts the row at the index; the rows are numbered again by their places. */
    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
        if (hasSeq()) {
            for (int i = 0; i < size(); i++) {
                get(i).set("seq", i + 1);
            }
        }
    }

    /** A row joining an entry gets its parent, the next seq and a new id (unless it has them). */
    private void adopt(DynamicObject row) {
        if (owner != null) {
            row.setParent(owner);
            if (hasSeq() && !row.containsProperty("seq")) {
                row.set("seq", size() + 1);
            }
            if (rowType.getProperty("id") != null && (!row.containsProperty("id") || Long.valueOf(0).equals(row.get("id")))) {
                row.set("id", kd.bos.host.Store.get().newId());
            }
        }
    }

    private boolean hasSeq() {
        return owner != null && rowType.getProperty("seq") != null;
    }
}
