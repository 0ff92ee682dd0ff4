/* Stand-in of the platform's list view: its selected rows, its tree list and a refresh that keeps
 * the selected rows. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ITreeListView getTreeListView();

    void refreshWithSelected();
}
