// Stand-in for the host platform (kd.bos): a transaction on the in-memory store (a snapshot taken at its start).
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle {
    private final Map<String, Map<Object, DynamicObject>> snapshot = Store.get().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            Store.get().restore(snapshot);
        }
    }
}
