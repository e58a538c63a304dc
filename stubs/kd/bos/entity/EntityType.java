// Stand-in for the host platform (kd.bos): an entity type (a form's header or one of its entries), built
// from the form metadata files by kd.bos.host.Meta.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType implements IDataEntityType {
    private String name;
    private String caption;
    private EntityType parent;
    /** An entity without a metadata file takes its properties on first set. */
    private boolean open;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public void init(String name, String caption, EntityType parent, boolean open) {
        this.name = name;
        this.caption = caption;
        this.parent = parent;
        this.open = open;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    public EntityType getParent() {
        return parent;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    public DynamicProperty getProperty(String key) {
        DynamicProperty p = (DynamicProperty) fields.get(key);
        if (p == null && open && key != null && !key.contains(".")) {
            p = new DynamicProperty();
            p.init(key, "object", null, key, null, null, this);
            fields.put(key, p);
        }
        return p;
    }
}
