/* Stand-in of the platform's list view: the rows of an entity, its columns, the selected and focused
 * rows, the bill it opens, a lookup's OK and, for a tree list, the tree of the entity's groups (root
 * "0") with its focus. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.host.Registry;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView, ITreeListView, ITreeModel {
    private final List<Object> selected = new ArrayList<>();
    private Object focus;
    private TreeNode root;

    public ListView(ListShowParameter parameter, JSONObject meta, MainEntityType type, FormView parent) {
        super(parameter, meta, type, parent);
    }

    @Override
    protected String pluginKey() {
        return "listplugins";
    }

    /** A list shows the columns of its list layout (billlistap). */
    @Override
    public void open() {
        JSONObject list = meta.getJSONObject("list");
        if (list != null && list.getJSONArray("layout") != null) {
            getStates().put("billlistap", list.getJSONArray("layout").stream().map(c -> ((JSONObject) c).getString("key")).collect(Collectors.toList()));
        }
        super.open();
    }

    /** The lookup's OK (btnok): its selected rows go back to the opener. */
    public void returnSelected() {
        returnDataToParent(getSelectedRows());
        close();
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

    /** A row of the list, if the filters of its show parameter let it be listed. */
    private ListSelectedRow row(Object pk) {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        filters.add(new QFilter("id", "=", pk));
        return Query.objects(getBillFormId(), filters.toArray(new QFilter[0]), null).stream().findFirst()
                .map(obj -> new ListSelectedRow(obj.getPkValue(), obj.getString("number"), obj.getString("name"))).orElse(null);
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

    /** A list's operation runs on its selected rows. */
    @Override
    protected OperationResult execute(FormOperate op) {
        return OperationServiceHelper.executeOperate(op.getOperateKey(), getBillFormId(), getSelectedRows().getPrimaryKeyValues(), op.getOption());
    }

    /** The new item opens the list's bill with the list's parameters, as the plug-ins adjust them. */
    public void showBill() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.getCustomParams().putAll(parameter.getCustomParams());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        each(plugin -> ((AbstractListPlugin) plugin).beforeShowBill(e));
        showForm(p);
    }

    @Override
    public ITreeListView getTreeListView() {
        return this;
    }

    @Override
    public ITreeModel getTreeModel() {
        return this;
    }

    @Override
    public BasedataProp getGroupProp() {
        IDataEntityProperty group = Registry.type(getBillFormId()).getProperty("group");
        return group instanceof BasedataProp ? (BasedataProp) group : null;
    }

    /** The group rows as a tree under the root "0". */
    @Override
    public TreeNode getRoot() {
        if (root == null) {
            root = new TreeNode("0", "", "全部");
            Map<String, TreeNode> nodes = new LinkedHashMap<>();
            List<DynamicObject> groups = getGroupProp() == null ? new ArrayList<>() : DataStore.all(getGroupProp().getBaseEntityId());
            for (DynamicObject g : groups) {
                String parentId = g.get("parent_id") == null ? "0" : g.getString("parent_id");
                nodes.put(g.getString("id"), new TreeNode(g.getString("id"), parentId, g.getString("name")));
            }
            for (TreeNode node : nodes.values()) {
                nodes.getOrDefault(node.getParentid(), root).getChildren().add(node);
            }
        }
        return root;
    }

    @Override
    public void focusRootNode() {
        getTreeView().getTreeState().setFocusNodeId(getRoot().getId());
    }

    @Override
    public void refreshTreeView() {
        root = null;
    }

    /** Reloads the list: the tree is read again and the data bound again. */
    @Override
    public void refresh() {
        root = null;
        updateView();
    }

    /** Refresh leaves the selected rows as they are. */
    @Override
    public void refreshWithSelected() {
        refresh();
    }
}
