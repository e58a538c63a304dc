// Stand-in for the host platform (kd.bos): a tree. It keeps its nodes (a node goes under the node named
// by its parentid, else becomes a root) and their checked, focused and selected state; the host raises
// the user's clicks and checks. What the plug-ins do to it is logged on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.FormView;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState state = new TreeState();
    private boolean rootVisible = true;

    /** The checked, focused and selected nodes. */
    public class TreeState {
        private final Set<String> checked = new LinkedHashSet<>();
        private final List<String> selected = new ArrayList<>();
        private String focus;

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (String id : checked) {
                out.add(toMap(nodes.get(id)));
            }
            return out;
        }

        public Map<String, Object> getFocusNode() {
            return focus == null ? null : toMap(nodes.get(focus));
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selected);
        }
    }

    private static Map<String, Object> toMap(TreeNode n) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", n.getId());
        m.put("parentid", n.getParentid());
        m.put("text", n.getText());
        m.put("isParent", n.getChildren() != null && !n.getChildren().isEmpty());
        return m;
    }

    private void log(String what) {
        ((FormView) getView()).log("tree " + getKey() + " " + what);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public TreeState getTreeState() {
        return state;
    }

    public TreeNode node(String id) {
        return nodes.get(id);
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
        log("root visible " + rootVisible);
    }

    public void addNode(TreeNode node) {
        if (nodes.containsKey(node.getId())) {
            remove(node.getId());
        }
        TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
        if (parent != null) {
            parent.addChild(node);
        }
        index(node);
        List<String> children = new ArrayList<>();
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> children.add(c.getId()));
        }
        log("add " + node.getId() + " \"" + node.getText() + "\"" + (parent == null ? "" : " under " + parent.getId())
                + (children.isEmpty() ? "" : ": " + String.join(", ", children)));
    }

    private void index(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::index);
        }
    }

    private void remove(String id) {
        TreeNode node = nodes.get(id);
        if (node == null) {
            return;
        }
        TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
        if (parent != null && parent.getChildren() != null) {
            parent.getChildren().remove(node);
        }
        unindex(node);
    }

    private void unindex(TreeNode node) {
        nodes.remove(node.getId());
        state.checked.remove(node.getId());
        state.selected.remove(node.getId());
        if (node.getId().equals(state.focus)) {
            state.focus = null;
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::unindex);
        }
    }

    public void deleteNode(String nodeId) {
        remove(nodeId);
        log("delete " + nodeId);
    }

    public void deleteNodes(List<String> nodeIds) {
        nodeIds.forEach(this::remove);
        log("delete " + nodeIds);
    }

    public void uncheckNode(String nodeId) {
        state.checked.remove(nodeId);
        log("uncheck " + nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        state.checked.removeAll(nodeIds);
        log("uncheck " + nodeIds);
    }

    public void focusNode(TreeNode node) {
        state.focus = nodes.containsKey(node.getId()) ? node.getId() : null;
        log("focus " + node.getId());
    }

    /** Opens the node and the nodes above it. */
    public void showNode(String nodeId) {
        for (TreeNode n = nodes.get(nodeId); n != null; n = n.getParentid() == null ? null : nodes.get(n.getParentid())) {
            n.setIsOpened(true);
        }
        log("show " + nodeId);
    }

    /** Clicks a node: it becomes the selected and focused node. */
    public void treeNodeClick(String parentId, String nodeId) {
        // This stub only selects and focuses the node and logs the click: parentId goes unused and
        // no TreeNodeClickListener is called. The platform's treeNodeClick raises the tree's node
        // click event, so a plug-in that relies on that event must be driven through clickNode
        // here.
        select(nodeId);
        log("click " + nodeId);
    }

    private void select(String nodeId) {
        if (!nodes.containsKey(nodeId)) {
            throw new IllegalArgumentException("tree " + getKey() + " has no node " + nodeId);
        }
        state.selected.clear();
        state.selected.add(nodeId);
        state.focus = nodeId;
    }

    /** The host's part: the user clicks a node. */
    public void clickNode(String nodeId) {
        select(nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, nodes.get(nodeId).getParentid(), nodeId));
        }
    }

    /** The host's part: the user checks or unchecks a node. */
    public void checkNode(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        if (node == null || !node.isCheckable()) {
            throw new IllegalArgumentException("tree " + getKey() + " has no checkable node " + nodeId);
        }
        boolean checked = state.checked.add(nodeId) || !state.checked.remove(nodeId);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, nodeId, checked));
        }
    }
}
