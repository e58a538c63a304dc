// Stand-in for the host platform (kd.bos): loads typed data objects, whole, from the in-memory store; an
// object of loadSingle with filters and selected fields saves only those and the fields changed since.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * The FromCache methods read the in-memory store just as the other loads do, with no cache in
 * between, whereas the platform serves those calls from its cache.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Store.get().query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().loadRef(entityName, pk);
            if (obj != null) {
                out.put(obj.getPkValue(), obj);
            }
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : Store.get().query(entityName, filters)) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get().loadRef(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    /** Loaded whole; saving the object writes the selected header fields and those changed into the stored one. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.get().query(entityName, filters);
        return found.isEmpty() ? null : Store.get().select(found.get(0), selectFields);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.get(entityName));
    }
}
