/* Stand-in of the platform's tree model of a tree list: the group tree and its group property. */
package kd.bos.entity.datamodel;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    BasedataProp getGroupProp();
}
