// Stand-in for the host platform (kd.bos): saves data objects into the in-memory store (new ones get an id).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Saves the objects and returns them, with their ids. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.get().put(obj);
            obj.getDataEntityState().setFromDatabase(true);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
