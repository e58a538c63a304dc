// Stand-in for the host platform (kd.bos): the in-memory data store of the running process, behind
// BusinessDataServiceHelper, QueryServiceHelper, SaveServiceHelper, DeleteServiceHelper, ORM and DB.
// It keeps copies: what is loaded is a fresh object, base data references are loaded when first read.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Store INSTANCE = new Store();

    /** A base data reference held by a stored object: loaded from the store when first read. */
    public static final class Ref {
        public final String entity;
        public final Object pk;

        Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }

        /** Two references are the same when they name the same record. */
        @Override
        public boolean equals(Object o) {
            return o instanceof Ref && Objects.equals(keyOf(pk), keyOf(((Ref) o).pk));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(keyOf(pk));
        }
    }

    /** An object loaded with selected fields: the fields selected, and a copy of it as it was loaded. */
    private static final class Selection {
        final Set<String> fields;
        final DynamicObject loaded;

        Selection(Set<String> fields, DynamicObject loaded) {
            this.fields = fields;
            this.loaded = loaded;
        }
    }

    private Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private long nextId = 1_000_000_001L;
    private JSONObject context = new JSONObject();
    private final Map<DynamicObject, Selection> partial = new WeakHashMap<>();

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables = new LinkedHashMap<>();
        nextId = 1_000_000_001L;
        context = new JSONObject();
    }

    public synchronized long newId() {
        return nextId++;
    }

    /** The user, org, account and tenant of the run, from the data file's "_context". */
    public JSONObject context() {
        return context;
    }

    /** Puts the records of a data file in the store: {"entity": [{"id": 1, ...}], "_context": {...}}; "_files" gives
     * files of the file service, {"/path": "text"}, written to the file folder. */
    public synchronized void loadData(JSONObject data) {
        for (String entity : data.keySet()) {
            if ("_context".equals(entity)) {
                context = data.getJSONObject(entity);
                continue;
            }
            if ("_files".equals(entity)) {
                data.getJSONObject(entity).forEach((path, text) -> FileFolder.write(path,
                        new java.io.ByteArrayInputStream(String.valueOf(text).getBytes(java.nio.charset.StandardCharsets.UTF_8)), false));
                continue;
            }
            for (Object rec : data.getJSONArray(entity)) {
                DynamicObject obj = new DynamicObject(Meta.get(entity));
                fromJson(obj, (JSONObject) rec);
                put(obj);
                Object key = keyOf(obj.getPkValue());
                if (key instanceof Long) {
                    nextId = Math.max(nextId, (Long) key + 1);
                }
            }
        }
    }

    private void fromJson(DynamicObject obj, JSONObject rec) {
        EntityType type = obj.getDataEntityType();
        for (String k : rec.keySet()) {
            DynamicProperty p = type.getProperty(k);
            if (p == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + k);
            }
            Object v = rec.get(k);
            if ("entry".equals(p.getFieldType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                for (Object r : (JSONArray) v) {
                    fromJson(rows.addNew(), (JSONObject) r);
                }
            } else if (p.isCollection()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                for (Object id : v instanceof JSONArray ? (JSONArray) v : java.util.Collections.singletonList(v)) {
                    rows.addNew().putRaw("fbasedataid", new Ref(p.getRefEntity(), id));
                }
            } else if (p.isRef() && v != null) {
                obj.putRaw(k, new Ref(p.getRefEntity(), v));
            } else if (v instanceof JSONObject) {
                DynamicObject nested = new DynamicObject(Meta.get(k));
                fromJson(nested, (JSONObject) v);
                obj.putRaw(k, nested);
            } else {
                obj.set(k, v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
    }

    /** Normalises a primary key: numbers and numeric strings become Long. */
    public static Object keyOf(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Saves a copy of the object (a new one gets an id); a partly loaded one is merged into the stored one. */
    public synchronized void put(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk)) {
            obj.set("id", newId());
            pk = obj.getPkValue();
        }
        DynamicObject saved = copy(obj, false);
        Selection sel = partial.get(obj);
        DynamicObject stored = sel == null ? null : table(obj.getDataEntityType().getName()).get(keyOf(pk));
        if (stored != null) {
            DynamicObject merged = copy(stored, false);
            for (String k : saved.ownKeys()) {
                if (sel.fields.contains(k) || !Objects.equals(sel.loaded.getRaw(k), saved.getRaw(k))) {
                    merged.putRaw(k, saved.getRaw(k));
                }
            }
            saved = merged;
        }
        table(obj.getDataEntityType().getName()).put(keyOf(pk), saved);
    }

    /**
     * A loaded object with selected fields ("a,b.c" selects a and b): it reads whole, but saving it writes only the
     * selected fields and those changed since the load into the stored object.
     */
    public synchronized DynamicObject select(DynamicObject obj, String selectFields) {
        if (obj != null && selectFields != null && !selectFields.trim().isEmpty() && !selectFields.contains("*")) {
            Set<String> keep = new HashSet<>();
            for (String f : selectFields.split(",")) {
                keep.add(f.trim().split("\\.")[0]);
            }
            partial.put(obj, new Selection(keep, copy(obj, false)));
        }
        return obj;
    }

    public synchronized void delete(String entity, Object pk) {
        table(entity).remove(keyOf(pk));
    }

    public synchronized DynamicObject loadRef(String entity, Object pk) {
        if (entity == null) {
            return null;
        }
        DynamicObject stored = table(entity).get(keyOf(pk));
        return stored == null ? null : copy(stored, true);
    }

    /** Copies of the stored objects of an entity that pass all filters. */
    public synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject obj = copy(stored, true);
            if (QFilter.testAll(filters, obj, null)) {
                out.add(obj);
            }
        }
        return out;
    }

    /** Deep copy; base data references become lazy references. */
    public static DynamicObject copy(DynamicObject src, boolean fromDatabase) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        dst.getDataEntityState().setFromDatabase(fromDatabase);
        for (String k : new ArrayList<>(src.ownKeys())) {
            Object v = src.getRaw(k);
            DynamicProperty p = src.getDataEntityType().getProperty(k);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(k);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    to.add(copy(row, fromDatabase));
                }
            } else if (v instanceof DynamicObject && p != null && p.isRef()) {
                dst.putRaw(k, new Ref(p.getRefEntity(), ((DynamicObject) v).getPkValue()));
            } else {
                dst.putRaw(k, v);
            }
        }
        return dst;
    }

    /** Snapshot for a transaction. */
    public synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> snap = new LinkedHashMap<>();
        tables.forEach((k, v) -> snap.put(k, new LinkedHashMap<>(v)));
        return snap;
    }

    public synchronized void restore(Map<String, Map<Object, DynamicObject>> snap) {
        tables = snap;
    }
}
