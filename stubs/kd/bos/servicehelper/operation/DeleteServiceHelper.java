// Stand-in for the host platform (kd.bos): deletes the records of an entity that pass the filters from the store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Store.get().query(entityName, filters);
        for (DynamicObject obj : found) {
            Store.get().delete(entityName, obj.getPkValue());
        }
        return found.size();
    }
}
