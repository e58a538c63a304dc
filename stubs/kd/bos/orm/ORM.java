// Stand-in for the host platform (kd.bos): the object-relational access to the in-memory store.
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Store.get().query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
