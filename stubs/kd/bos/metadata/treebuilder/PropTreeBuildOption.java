// Stand-in for the host platform (kd.bos): which fields a property tree shows: those of the given
// property classes, or of the same kind as a given property.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PropTreeBuildOption {
    private final List<Class<?>> classTypes = new ArrayList<>();
    private final DynamicProperty target;
    private boolean includeChildEntity;
    private boolean includePKField;

    public PropTreeBuildOption(Object entityType, Class<?> classType) {
        this.classTypes.add(classType);
        this.target = null;
    }

    public PropTreeBuildOption(Object entityType, IDataEntityProperty target) {
        this.target = (DynamicProperty) target;
    }

    public void addMatchedClassTypes(Class<?> classType) {
        classTypes.add(classType);
    }

    /** The trees here always start at the header, so they hold the parent entity's fields. */
    public void setIncludeParentEntity(boolean includeParentEntity) {
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    /** A field of one of the classes; or of the target's class, field type and referred entity (any field without either). */
    public boolean matches(DynamicProperty p) {
        if (!includePKField && "id".equals(p.getName())) {
            return false;
        }
        if (!classTypes.isEmpty()) {
            return classTypes.contains(p.getClass());
        }
        return target == null || target.getClass() == p.getClass() && Objects.equals(target.getFieldType(), p.getFieldType())
                && Objects.equals(target.getRefEntity(), p.getRefEntity());
    }
}
