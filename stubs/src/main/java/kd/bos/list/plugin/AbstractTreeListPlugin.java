/* Stand-in of the platform's tree list plug-in base. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return (ListView) getView();
    }

    public ITreeModel getTreeModel() {
        return (ListView) getView();
    }
}
