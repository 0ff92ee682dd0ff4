/* Stand-in of the platform's list view: the rows of an entity, the selected and focused rows and,
 * for a tree list, the focused tree node (root "0"). */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.host.DataStore;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements ITreeListView, ITreeModel {
    private final List<Object> selected = new ArrayList<>();
    private Object focus;

    public ListView(ListShowParameter parameter, JSONObject meta, MainEntityType type, FormView parent) {
        super(parameter, meta, type, parent);
    }

    @Override
    protected String pluginKey() {
        return "listplugins";
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    public void select(List<Object> pks) {
        selected.clear();
        selected.addAll(pks);
        focus = pks.isEmpty() ? null : pks.get(0);
    }

    public void focus(Object pk) {
        focus = pk;
    }

    public Object getFocusRowPkId() {
        return focus;
    }

    private ListSelectedRow row(Object pk) {
        DynamicObject obj = DataStore.loadById(getBillFormId(), pk);
        return obj == null ? null : new ListSelectedRow(obj.getPkValue(), obj.getString("number"), obj.getString("name"));
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        selected.stream().map(this::row).filter(r -> r != null).forEach(rows::add);
        return rows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus == null ? null : row(focus);
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public TreeNode getRoot() {
        return new TreeNode("0");
    }
}
