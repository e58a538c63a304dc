// Stand-in for the host platform (kd.bos): a node of a tree control or of a field tree built from the
// metadata; a plain bean, so it serializes to JSON and back.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean checkable = true;
    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentId, String id, String text) {
        this.parentid = parentId;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** This node or the first descendant with the id. */
    public TreeNode getTreeNode(String id) {
        if (id != null && id.equals(this.id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds this node and its descendants whose text contains the text, up to max nodes. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String text, int max) {
        if (found.size() < max && this.text != null && text != null && this.text.contains(text)) {
            found.add(this);
        }
        if (children != null) {
            for (TreeNode c : children) {
                c.getTreeNodeListByText(found, text, max);
            }
        }
        return found;
    }
}
