// Stand-in for the host platform (kd.bos): the list control of a bill list.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    private final String entityId;

    public BillList(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
