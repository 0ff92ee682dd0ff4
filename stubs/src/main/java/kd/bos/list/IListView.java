/* Stand-in of the platform's list view: its tree list and a refresh that keeps the selected rows. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ITreeListView getTreeListView();

    void refreshWithSelected();
}
