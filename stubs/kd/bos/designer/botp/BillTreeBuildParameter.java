// Stand-in for the host platform (kd.bos): which fields a bill's field tree shows.
package kd.bos.designer.botp;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private Set<Class<?>> forbidClassType = new HashSet<>();
    private Set<Class<?>> forbidRefPropFieldTypes = new HashSet<>();
    private boolean includePKField = true;

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setForbidClassType(Set<Class<?>> forbidClassType) {
        this.forbidClassType = forbidClassType;
    }

    public void setForbidRefPropFieldTypes(Set<Class<?>> forbidRefPropFieldTypes) {
        this.forbidRefPropFieldTypes = forbidRefPropFieldTypes;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    /** Every field of the metadata files is a physical one. */
    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
    }

    boolean field(DynamicProperty p) {
        return allowed(p, forbidClassType);
    }

    boolean refField(DynamicProperty p) {
        return allowed(p, forbidRefPropFieldTypes);
    }

    private boolean allowed(DynamicProperty p, Set<Class<?>> forbidden) {
        if (!includePKField && "id".equals(p.getName())) {
            return false;
        }
        for (Class<?> c : forbidden) {
            if (c.isInstance(p)) {
                return false;
            }
        }
        return true;
    }
}
