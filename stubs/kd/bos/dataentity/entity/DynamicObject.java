// Stand-in for the host platform (kd.bos): a data object typed by the form metadata. Unset fields read
// as the platform gives them (decimal 0, boolean false, text ""); dotted paths walk through base data.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.host.Store;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public EntityType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /**
     * This stub always reads the key "id", or that field's default when it is unset; the
     * platform's DynamicObject reads whatever property its type declares as the primary key.
     */
    public Object getPkValue() {
        return values.containsKey("id") ? values.get("id") : get("id");
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return getOwn(path);
        }
        Object head = getOwn(path.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(path.substring(dot + 1));
        }
        return null;
    }

    private Object getOwn(String key) {
        if (values.containsKey(key)) {
            Object v = values.get(key);
            if (v instanceof Store.Ref) {
                v = Store.get().loadRef(((Store.Ref) v).entity, ((Store.Ref) v).pk);
                values.put(key, v);
            }
            return v;
        }
        DynamicProperty p = type.getProperty(key);
        if (p == null) {
            if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
                Object ref = getOwn(key.substring(0, key.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
            }
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + key);
        }
        Object def = p.newDefault(this);
        if (def != null && (p.isCollection() || "id".equals(key))) {
            values.put(key, def);
        }
        return def;
    }

    public void set(String key, Object value) {
        DynamicProperty p = type.getProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + key);
        }
        if (p.isCollection()) {
            if (value instanceof DynamicObjectCollection && "entry".equals(p.getFieldType())) {
                DynamicObjectCollection coll = new DynamicObjectCollection(this, p);
                ((DynamicObjectCollection) value).forEach(coll::add);
                values.put(key, coll);
            } else {
                p.fillCollection((DynamicObjectCollection) getOwn(key), value);
            }
            return;
        }
        values.put(key, p.convert(value));
    }

    /** The host's part: puts a value as it is (the store's lazy references, loaded data). */
    public void putRaw(String key, Object value) {
        values.put(key, value);
    }

    /** The host's part: the value as it is held, without loading a lazy reference. */
    public Object getRaw(String key) {
        return values.get(key);
    }

    /** True when the field holds a value of its own (was set or loaded). */
    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = get(path);
        return v == null ? null : DynamicProperty.toDecimal(v);
    }

    public boolean getBoolean(String path) {
        return DynamicProperty.toBoolean(get(path));
    }

    public int getInt(String path) {
        Object v = get(path);
        return v == null || "".equals(v) ? 0 : DynamicProperty.toDecimal(v).intValue();
    }

    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : DynamicProperty.toDecimal(v).longValue();
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    public LocaleString getLocaleString(String path) {
        Object v = get(path);
        return v instanceof LocaleString ? (LocaleString) v : new OrmLocaleValue(v == null ? null : v.toString());
    }

    /** The keys that hold a value of their own. */
    public java.util.Set<String> ownKeys() {
        return values.keySet();
    }

    @Override
    public String toString() {
        return type.getName() + "#" + values.get("id");
    }
}
