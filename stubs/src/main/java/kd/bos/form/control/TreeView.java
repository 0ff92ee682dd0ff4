/* Stand-in of the platform's tree control: its state holds the focused node of the view's tree. */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }

    public class TreeState {
        private String focusNodeId;

        /** A tree opens with its root focused. */
        public String getFocusNodeId() {
            return focusNodeId == null && view instanceof ITreeModel ? ((ITreeModel) view).getRoot().getId() : focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        /** The focused node as the client sends it (id, parentid, text), or null. */
        public Map<String, Object> getFocusNode() {
            TreeNode node = view instanceof ITreeModel ? ((ITreeModel) view).getRoot().getTreeNode(getFocusNodeId()) : null;
            if (node == null) {
                return null;
            }
            Map<String, Object> focus = new HashMap<>();
            focus.put("id", node.getId());
            focus.put("parentid", node.getParentid());
            focus.put("text", node.getText());
            return focus;
        }
    }
}
