/* Stand-in of the platform's tree node: id, parent id, text, children and the labels shown on it. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {
    private final String id;
    private final String parentid;
    private final String text;
    private final List<TreeNode> children = new ArrayList<>();
    private final List<Map<String, String>> labelPara = new ArrayList<>();
    private int labelShowType;

    public TreeNode(String id) {
        this(id, "", "");
    }

    public TreeNode(String id, String parentid, String text) {
        this.id = id;
        this.parentid = parentid;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    /** The node with the id in this subtree, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (id.equals(nodeId)) {
            return this;
        }
        return children.stream().map(c -> c.getTreeNode(nodeId)).filter(n -> n != null).findFirst().orElse(null);
    }

    public List<Map<String, String>> getLabelPara() {
        return labelPara;
    }

    public void setLabelPara(List<TreeNodeLabel> labels) {
        labelPara.clear();
        for (TreeNodeLabel label : labels) {
            Map<String, String> para = new LinkedHashMap<>();
            para.put("text", label.getText());
            para.put("color", label.getColor());
            labelPara.add(para);
        }
    }

    public int getLabelShowType() {
        return labelShowType;
    }

    public void setLabelShowType(int labelShowType) {
        this.labelShowType = labelShowType;
    }
}
