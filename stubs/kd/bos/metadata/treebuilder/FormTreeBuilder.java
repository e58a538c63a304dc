// Stand-in for the host platform (kd.bos): field trees of an entity from its metadata. Node ids are
// field keys: header and entry fields bare, fields of referred base data "field.sub", an entry's pk
// "entry.id"; entries are nodes with their fields below.
package kd.bos.metadata.treebuilder;

import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Meta;

public final class FormTreeBuilder {
    private FormTreeBuilder() {
    }

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        return build(type, option::matches, option::matches, option.isIncludeChildEntity());
    }

    /** The host's part: the tree of the fields that pass (and of the referred fields that pass). */
    public static TreeNode build(MainEntityType type, Predicate<DynamicProperty> field, Predicate<DynamicProperty> refField,
            boolean entries) {
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        addFields(root, type, type, field, refField, entries);
        return root;
    }

    private static void addFields(TreeNode parent, MainEntityType main, EntityType owner, Predicate<DynamicProperty> field,
            Predicate<DynamicProperty> refField, boolean entries) {
        for (IDataEntityProperty f : owner.getFields().values()) {
            DynamicProperty p = (DynamicProperty) f;
            String id = owner != main && "id".equals(p.getName()) ? owner.getName() + ".id" : p.getName();
            if ("entry".equals(p.getFieldType())) {
                EntityType entry = main.getAllEntities().get(p.getName());
                TreeNode node = new TreeNode(parent.getId(), id, entry.getDisplayName().getLocaleValue());
                addFields(node, main, entry, field, refField, entries);
                if (entries && node.getChildren() != null) {
                    parent.addChild(node);
                }
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), id, p.getDisplayName().getLocaleValue());
            if (p.isRef() && Meta.exists(p.getRefEntity())) {
                for (IDataEntityProperty s : Meta.get(p.getRefEntity()).getFields().values()) {
                    DynamicProperty sp = (DynamicProperty) s;
                    if (!"entry".equals(sp.getFieldType()) && refField.test(sp)) {
                        node.addChild(new TreeNode(id, id + "." + sp.getName(), sp.getDisplayName().getLocaleValue()));
                    }
                }
            }
            if (node.getChildren() != null || field.test(p)) {
                parent.addChild(node);
            }
        }
    }
}
