/* Stand-in of the platform's tree list view. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();

    void focusRootNode();

    void refreshTreeView();

    void refresh();
}
