// Stand-in for the host platform (kd.bos): a bill's field tree and full field captions from the
// metadata. A full caption joins with "." the captions of the field's entries, the field and the fields
// of referred base data along a path ("entry.field.sub"); a part that is not found stays its key.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Meta;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public final class EntityParseHelper {
    private EntityParseHelper() {
    }

    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        return FormTreeBuilder.build(parameter.getEntityType(), parameter::field, parameter::refField, true);
    }

    public static String buildPropFullCaption(DynamicProperty prop) {
        List<String> parts = new ArrayList<>();
        for (IDataEntityType t = prop.getParent(); t instanceof EntityType && !(t instanceof MainEntityType);
                t = ((EntityType) t).getParent()) {
            parts.add(0, t.getDisplayName().getLocaleValue());
        }
        parts.add(prop.getDisplayName().getLocaleValue());
        return String.join(".", parts);
    }

    public static String buildPropFullCaption(MainEntityType type, String propPath) {
        String[] keys = propPath.split("\\.");
        DynamicProperty p = (DynamicProperty) type.findProperty(keys[0]);
        if (p == null) {
            return propPath;
        }
        StringBuilder caption = new StringBuilder(buildPropFullCaption(p));
        for (int i = 1; i < keys.length; i++) {
            EntityType owner = p == null ? null : "entry".equals(p.getFieldType()) ? type.getAllEntities().get(p.getName())
                    : p.isRef() && Meta.exists(p.getRefEntity()) ? Meta.get(p.getRefEntity()) : null;
            p = owner == null ? null : (DynamicProperty) owner.getFields().get(keys[i]);
            caption.append('.').append(p == null ? keys[i] : p.getDisplayName().getLocaleValue());
        }
        return caption.toString();
    }
}
