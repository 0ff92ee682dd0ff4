/*
 * This plugin drives a noun list with a group tree beside it. It labels every group node as public
 * or specified and checks the tree's new, edit and delete buttons and the import item before they
 * act. It opens a modal group editor or an import form, and after a Yes confirmation it deletes a
 * group together with its descendants. Most handlers read the focused node id from the tree state,
 * compare it with the tree model's root id, and take the group entity from the tree model's group
 * property. The organisation comes from the page cache under "useOrg". Forms opened here report
 * back through closedCallBack, and the delete confirmation reports back through confirmCallBack.
 */
package kd.ai.nm.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.km.service.KMDataService;
import kd.ai.nm.utils.NMManageUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @Description: 名词列表插件
 */
public class NMBaseListPlugin extends AbstractTreeListPlugin {
    private static final String SYSTEM = "ai-km";
    private static final String ENTITY_NM_MANAGER = "aikm_nounknl_manager";
    private static final String TREE_BTN_NEW = "btngroupnew";
    private static final String TREE_BTN_EDIT = "btngroupedit";
    private static final String TREE_BTN_DELETE = "btngroupdel";
    private static final String PARAM_USEORG = "useOrg";
    private static final String FORM_NOUN_GROUP_EDIT = "aikm_noun_menutree_edit";
    private static final String PARAM_GROUP_ENTITY = "groupEntity";
    private static final String PARAM_CURRENT_GROUP_ID = "currentGroupId";
    private static final String PARAM_GROUP_STATUS = "status";
    private static final String OPERATE_GROUP_NEW = "new";
    private static final String OPERATE_GROUP_EDIT = "edit";
    private static final String CALLBACK_GROUP_EDIT = "callBackGroupEdit";
    private static final String CALLBACK_DELETE_TREE_NODE = "callBackDeleteTreeNode";
    private static final String PARAM_GROUP_ID = "groupId";

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the three tree buttons are sent to beforeClick and then click. Clicks on the
        // "importnoun" toolbar item are sent to beforeItemClick and then itemClick.
        this.addClickListeners(new String[]{TREE_BTN_NEW, TREE_BTN_EDIT, TREE_BTN_DELETE});
        this.addItemClickListeners(new String[]{"importnoun"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getPageCache().put(PARAM_USEORG, String.valueOf(RequestContext.get().getOrgId()));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Every node below the root is labelled "公开" (green) when its group's visiblerange is
        // "public", and "指定" (orange) otherwise. The root is never labelled because
        // collectChildrenNodes does not add it.
        ITreeModel treeModel = getTreeModel();
        String groupEntity = treeModel.getGroupProp().getBaseEntityId();
        TreeNode root = treeModel.getRoot();
        List<TreeNode> children = new ArrayList<>(10);
        collectChildrenNodes(root, children);
        List<TreeNodeLabel> publicTreeNodeLabel = Collections.singletonList(new TreeNodeLabel(ResManager.loadKDString("公开", "NMBaseListPlugin_7", SYSTEM), "#26B175"));
        List<TreeNodeLabel> specifyTreeNodeLabel = Collections.singletonList(new TreeNodeLabel(ResManager.loadKDString("指定", "NMBaseListPlugin_8", SYSTEM), "#FF991C"));
        // The public ids are read once for the whole tree and then compared as strings against
        // each node id.
        List<String> publicGroupIds = getPublicGroupIds(groupEntity);
        for (TreeNode treeNode : children) {
            String id = treeNode.getId();
            List<Map<String, String>> labelPara = treeNode.getLabelPara();
            // A node that already has labels is left alone, so binding the data again does not
            // replace existing labels.
            if (CollectionUtils.isNotEmpty(labelPara)) {
                continue;
            }
            treeNode.setLabelShowType(1);
            treeNode.setLabelPara(publicGroupIds.contains(id) ? publicTreeNodeLabel : specifyTreeNodeLabel);
        }
    }

    /**
     * The tree is walked depth-first, and each level's children are added before their own
     * descendants. A null or empty child list ends that branch.
     */
    private void collectChildrenNodes(TreeNode node, List<TreeNode> allNodes) {
        List<TreeNode> children = node.getChildren();
        if (children != null && !children.isEmpty()) {
            allNodes.addAll(children);

            for (kd.bos.entity.tree.TreeNode child : children) {
                collectChildrenNodes(child, allNodes);
            }
        }
    }

    /**
     * 获取公开分组ID
     */
    private List<String> getPublicGroupIds(String entityNumber) {
        // Every group row is read with no filter. Any visiblerange other than exactly "public",
        // including null, counts as not public.
        DynamicObjectCollection groups = QueryServiceHelper.query(entityNumber, "id,visiblerange", null);
        if (groups.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<String> groupIds = new ArrayList<>(groups.size());
        for (DynamicObject group : groups) {
            String visibleRange = group.getString("visiblerange");
            if ("public".equals(visibleRange)) {
                groupIds.add(group.getString("id"));
            }
        }
        return groupIds;
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 新增并导入按钮

        if ("importnoun".equals(itemKey)) {
            // The root node has no parentid or a blank one, so importing is blocked unless a real
            // group is focused. If the "treeview" control is absent, this check is skipped.
            TreeView treeView = this.getControl("treeview");
            if (null != treeView) {
                Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
                if (null == focusNode || !focusNode.containsKey("parentid") || StringUtils.isBlank(focusNode.get("parentid").toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一个非根节点。", "NMBaseListPlugin_5", SYSTEM));
                    evt.setCancel(true);
                    return;
                }
            }
            String entityNumber = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            // The knowledge base counts as initialised only when a bos_knl_kmconfig row's
            // kmformid.number equals this list's bill form id.
            boolean isKmInitialized = QueryServiceHelper.exists("bos_knl_kmconfig", new QFilter[]{new QFilter("kmformid.number", QCP.equals, entityNumber)});
            if (!isKmInitialized) {
                this.getView().showTipNotification(ResManager.loadKDString("当前名词知识库未初始化，请先执行“初始化知识库”。", "NMBaseListPlugin_6", SYSTEM));
                evt.setCancel(true);
                return;
            }

            String permName = ResManager.loadKDString("新增", "NMBaseListPlugin_11", SYSTEM);
            // validatePerm already shows the error message itself, so here the click only needs to
            // be cancelled.
            boolean hasPerm = this.validatePerm(entityNumber, "47156aff000000ac", permName);
            if (!hasPerm) {
                evt.setCancel(true);
            }

        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Vector) {
            String key = ((Vector) source).getKey();
            // beforeClick runs before click, so cancelling here stops the editor form or the
            // delete confirmation from opening.
            String rootId = this.getTreeModel().getRoot().getId();
            String focusNodeId = this.getTreeListView().getTreeView().getTreeState().getFocusNodeId();
            // 编辑或删除根节点
            if (TREE_BTN_EDIT.equals(key) && StringUtils.equals(focusNodeId, rootId)) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不允许编辑。", "NMBaseListPlugin_0", SYSTEM));
                evt.setCancel(true);
            } else if (TREE_BTN_DELETE.equals(key)) {
                if (StringUtils.equals(focusNodeId, rootId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "NMBaseListPlugin_1", SYSTEM));
                    evt.setCancel(true);
                    return;
                }
                String nounEntityNumber = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
                // The manager row found through the noun entity supplies the number that
                // isKnlExsit uses to find the noun and group entities; without a manager row no
                // knowledge is found. The focused id must parse as a long; the root was already
                // rejected above.
                DynamicObject manager = this.getManagerByNMEntityNumber(nounEntityNumber);
                boolean knlExsit = null != manager && this.isKnlExsit(manager.getString("number"), Long.parseLong(focusNodeId));
                if (knlExsit) {
                    this.getView().showTipNotification(ResManager.loadKDString("分组下存在知识，不允许删除。", "NMBaseListPlugin_2", SYSTEM));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * 判断分组下是否存在数据
     */
    private boolean isKnlExsit(String kmNumber, Long groupId) {
        QFilter groupFilter;
        // A groupId of 0 builds no group restriction, so any noun record counts. Otherwise the
        // group and all its descendants are matched. The method returns false when no noun entity
        // number is found.
        if (groupId == 0) {
            groupFilter = null;
        } else {
            String groupEntityNumber = NMManageUtils.getNMGroupEntityNumber(kmNumber);
            List<Long> allGroupIds = this.getAllSubGroupIds(groupEntityNumber, groupId);
            groupFilter = new QFilter("group.id", QCP.in, allGroupIds);
        }
        String nmEntityNumber = NMManageUtils.getNMEntityNumber(kmNumber);
        return StringUtils.isNotBlank(nmEntityNumber) && QueryServiceHelper.exists(nmEntityNumber, new QFilter[]{groupFilter});
    }

    /**
     * 获取全部该分组以及下级分组
     *
     * @param groupEntityNumber 分组实体标识
     * @param groupId           分组ID
     * @return 全部分组ID
     */
    private List<Long> getAllSubGroupIds(String groupEntityNumber, Long groupId) {
        // Descendants are found by a prefix match on longnumber. For example, longnumber "01" with
        // delimiter "." matches "01.02" and "01.02.03" but not "010". The list starts with groupId
        // itself. If the group row is not found, the list is empty.
        DynamicObject queryGroup = QueryServiceHelper.queryOne(groupEntityNumber, "longnumber", new QFilter[]{new QFilter("id", QCP.equals, groupId)});
        if (null == queryGroup) {
            return new ArrayList<>(0);
        }
        String longNumber = queryGroup.getString("longnumber");
        String longNumberDLM = this.getLongNumberDLM(groupEntityNumber);
        QFilter filter = new QFilter("longnumber", QCP.like, longNumber + longNumberDLM + "%");
        DynamicObjectCollection subGroups = QueryServiceHelper.query(groupEntityNumber, "id", new QFilter[]{filter});
        List<Long> result = new ArrayList<>(subGroups.size() + 1);
        result.add(groupId);
        if (!subGroups.isEmpty()) {
            result.addAll((subGroups.stream().map(g -> g.getLong("id"))).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * 获取树型实体层级分隔符
     */
    private String getLongNumberDLM(String entityNumber) {
        // The delimiter is taken from the parent property's metadata. An entity without a "parent"
        // property uses ".".
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (entityType.getProperties().containsKey("parent")) {
            ParentBasedataProp parentProp = (ParentBasedataProp) entityType.getProperty("parent");
            return parentProp.getLongNumberDLM();
        }
        return ".";
    }


    /**
     * 获取对应名词知识库管理实体
     *
     * @param nmEntityNumber 名词实体标识
     * @return 管理实体
     */
    private DynamicObject getManagerByNMEntityNumber(String nmEntityNumber) {
        // The noun entity's number is first turned into its metadata id, because managers store
        // that id in nounentityid.
        String nmEntityId = MetadataDao.getIdByNumber(nmEntityNumber, MetaCategory.Entity);
        return BusinessDataServiceHelper.loadSingle(ENTITY_NM_MANAGER, new QFilter[]{new QFilter("nounentityid", "=", nmEntityId)});
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Vector) {
            String key = ((Vector) source).getKey();
            if (TREE_BTN_NEW.equals(key) || TREE_BTN_EDIT.equals(key)) {
                // A blank cached organisation stops both new and edit before any form is opened.
                String useOrg = this.getPageCache().get(PARAM_USEORG);
                if (StringUtils.isBlank(useOrg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到业务组织，请重新选择组织。", "NMBaseListPlugin_3", SYSTEM));
                    return;
                }
                TreeView treeView = this.getTreeListView().getTreeView();
                String focusNodeId = treeView.getTreeState().getFocusNodeId();
                String rootId = this.getTreeModel().getRoot().getId();
                String groupEntity = this.getTreeModel().getGroupProp().getBaseEntityId();
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(FORM_NOUN_GROUP_EDIT);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam(PARAM_USEORG, useOrg);
                fsp.setCustomParam(PARAM_GROUP_ENTITY, groupEntity);
                // When nothing is focused or the root is focused, currentGroupId is not passed at
                // all.
                if (StringUtils.isNotBlank(focusNodeId) && !StringUtils.equals(rootId, focusNodeId)) {
                    fsp.setCustomParam(PARAM_CURRENT_GROUP_ID, focusNodeId);
                }
                // The same editor form serves both buttons, and status tells it whether to edit
                // ("edit") or create ("new").
                fsp.setCustomParam(PARAM_GROUP_STATUS, TREE_BTN_EDIT.equals(key) ? OPERATE_GROUP_EDIT : OPERATE_GROUP_NEW);
                // When the editor closes, closedCallBack receives callBackGroupEdit.
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_GROUP_EDIT));
                this.getView().showForm(fsp);
            } else if (TREE_BTN_DELETE.equals(key)) {
                // Nothing is deleted here. The actual deletion runs in confirmCallBack after the
                // user answers Yes. By then beforeClick has already refused the root and any group
                // that still holds knowledge.
                this.getView().showConfirm(ResManager.loadKDString("删除当前选择分组将同步删除所有下级分组，是否确认删除？", "NMBaseListPlugin_12", SYSTEM), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CALLBACK_DELETE_TREE_NODE));
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        TreeView treeView = this.getTreeListView().getTreeView();
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // Only a focused non-root group is passed as groupId. NMBaseFormPlugin reads it for new
        // records, so the new noun lands in the selected group.
        if (StringUtils.isNotBlank(focusNodeId) && !StringUtils.equals(focusNodeId, this.getTreeModel().getRoot().getId())) {
            parameter.setCustomParam(PARAM_GROUP_ID, focusNodeId);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("importnoun".equals(key)) {
            // The import form always gets entityNumber. It gets groupId only when the noun entity
            // has a "group" property and a node is focused, and useOrg only when the entity has an
            // "org" property and an organisation is cached.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("import_noun");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 名词实体标识
            String entityNumber = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            showParameter.setCustomParam("entityNumber", entityNumber);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            DataEntityPropertyCollection properties = entityType.getProperties();
            TreeView treeView = this.getControl("treeview");
            boolean isGroupKM = properties.containsKey("group");
            if (isGroupKM && null != treeView) {
                String focusNodeId = treeView.getTreeState().getFocusNodeId();
                if (StringUtils.isNotBlank(focusNodeId)) {
                    showParameter.setCustomParam(PARAM_GROUP_ID, focusNodeId);
                }
            }
            boolean isOrgKM = properties.containsKey("org");
            String useOrg = this.getPageCache().get("useOrg");
            if (isOrgKM && StringUtils.isNotBlank(useOrg)) {
                showParameter.setCustomParam(PARAM_USEORG, useOrg);
            }

            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // "taskImportnoun" reloads the whole view. callBackGroupEdit refreshes only the tree, and
        // only when the editor returned "dook".
        switch (actionId) {
            case "taskImportnoun": {
                getView().updateView();
                break;
            }
            case CALLBACK_GROUP_EDIT: {
                if ("dook".equals(returnData)) {
                    this.getTreeListView().focusRootNode();
                    this.getTreeListView().refreshTreeView();
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (CALLBACK_DELETE_TREE_NODE.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            TreeView treeView = this.getTreeListView().getTreeView();
            String groupEntityId = this.getTreeModel().getGroupProp().getBaseEntityId();
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            // The focused group and all its descendants are deleted in one delete operation on the
            // group entity. If it fails, its message is shown and the tree keeps its focus.
            List<Long> allSubGroupIds = KMDataService.create().getAllSubGroupIds(groupEntityId, Long.parseLong(focusNodeId));
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", groupEntityId, allSubGroupIds.toArray(), OperateOption.create());
            if (!deleteResult.isSuccess()) {
                this.getView().showTipNotification(deleteResult.getMessage());
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "NMBaseListPlugin_9", SYSTEM));
            // 定位根节点
            this.getTreeListView().focusRootNode();
            // 刷新列表
            this.getTreeListView().refresh();
        }
    }


    /**
     * 校验权限
     */
    private boolean validatePerm(String entityNumber, String permItem, String permName) {
        // The check uses the current user, the list's app and the given entity. Without the
        // right the result is false; the error naming the manager and permName is shown only when
        // both the entity id and a manager row are found.
        boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                this.getView().getFormShowParameter().getAppId(), entityNumber, permItem);
        if (!hasPerm) {
            // %1$s takes the manager's name and %2$s takes permName. For example, manager "X" with
            // permName "新增" gives 无“X”的“新增”权限，请联系管理员。
            String msg = ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "NMBaseListPlugin_10", SYSTEM);
            String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
            if (StringUtils.isBlank(entityId)) {
                return false;
            }
            QFilter filter = new QFilter("nounentityid", QCP.equals, entityId);
            DynamicObject manager = QueryServiceHelper.queryOne(ENTITY_NM_MANAGER, "name", new QFilter[]{filter});
            if (null == manager) {
                return false;
            }
            this.getView().showErrorNotification(String.format(msg, manager.getString("name"), permName));
            return false;
        }
        return true;
    }
}
