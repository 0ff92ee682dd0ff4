/*
 * Backs the knowledge-base manager tree list. Toolbar items and operation-column buttons are
 * permission-checked in the before-click handlers, and a cancelled event stops the matching click
 * handler. Click handlers work on the focused row: they open the create, edit, authorization,
 * config, label or knowledge-list forms, or run enable and disable operations. Closing those forms
 * comes back through closedCallBack, which refreshes the list, closes the page, or copies config
 * to the paired QA entity. Knowledge and assistant counts are recomputed on a worker thread and
 * pushed back to the open page. The nested KMConfigSavePlugin rides on the config form and repeats
 * the QA sync after each successful save.
 */
package kd.ai.km.management;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.km.label.LabelManager;
import kd.ai.km.utils.AppParameterUtils;
import kd.ai.km.utils.KMManageUtils;
import kd.ai.km.utils.KMManager;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each handler reads its control or item key and sends it to a form-opening or operation helper,
 * and the permission checks sit in the before-click handlers.
 */
public class KMManageListPlugin extends AbstractTreeListPlugin {

    private static final Logger log = LoggerFactory.getLogger(KMManageListPlugin.class);

    private static final String SYSTEM = "ai-km";

    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";
    private static final String ENTITY_KM_CONFIG = "bos_knl_kmconfig";
    private static final String ENTITY_KM_CREATE = "aikm_knl_create";
    private static final String ENTITY_KM_EDIT = "aikm_knl_eidt";
    private static final String FORM_KM_UPDATE = "aikm_knl_perm_update";

    private static final String FIELD_NUMBER = "number";

    /**
     * 布局树控件标识
     */
    private static final String CONTROL_TREE = "treeview";

    /**
     * 工具栏按钮
     */
    private static final String BTN_NEW_KM = "tblnewkm";
    private static final String BTN_REFRESH = "tblrefresh";

    /**
     * 布局树按钮
     */
    private static final String BTN_NEW_GROUP = "btnnew";
    private static final String BTN_EDIT_GROUP = "btnedit";
    private static final String BTN_DELETE_GROUP = "btndel";

    /**
     * 操作列按钮
     */
    private static final String BTN_AUTHORIZATION = "btn_authorization";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_CONFIG = "btn_config";
    private static final String BTN_EDIT_KM = "editkm";

    /**
     * 树控件工具栏按钮
     */
    private static final String TREE_TOOLBAR_NEW = "btnnew";

    /**
     * Page-cache key holding the organisation passed to the create form; a blank value blocks
     * creating a knowledge base.
     */
    private static final String USE_ORG = "createOrg";

    /**
     * 参数标识：创建本体时传递的参数
     */
    private static final String PARAM_CREATE_ORG = "createorg";

    /**
     * 参数标识：用于选择本体时默认的树形分组
     */
    private static final String PARAM_GROUP_ID = "group";

    /**
     * 参数标识：本体主键标识
     */
    private static final String PARAM_MANAGER_ID = "manager_id";

    /**
     * 回调标识：创建本体成功
     */
    private static final String CALLBACK_CREATE_KM = "CallBackCreateKM";

    /**
     * 回调标识：编辑本体成功
     */
    private static final String CALLBACK_EDIT_KM = "callBackEditKM";

    /**
     * 回调标识：编辑配置完成
     */
    private static final String CALLBACK_EDIT_CONFIG = "CallBackEditConfig";

    /**
     * 回调标识：关闭本体窗口
     */
    private static final String CALLBACK_CLOSE_KM = "CallBackCloseKM";

    /**
     * Registered as a click control, and also matched in itemClick, where it opens the repository
     * list through doSwitch.
     */
    public static final String SWITCH = "switch";

    /**
     * Permission item identifiers passed to validatePerm, used as they stand.
     */
    private static final String PERM_ITEM_AUTH = "4S69XB/TDL5N";

    private static final String PERM_ITEM_CONFIG = "4S6=1DPCQ83G";

    private static final String PERM_ITEM_LABEL_CONFIG = "56TC4+J30KZT";

    public static final String BTN_LABEL = "btn_label";



    @Override
    public void registerListener(EventObject e) {
        // Toolbar items go through beforeItemClick and itemClick, while tree and operation-column
        // buttons go through beforeClick and click.
        this.addItemClickListeners(BTN_NEW_KM, BTN_REFRESH);
        this.addClickListeners(BTN_NEW_GROUP, BTN_AUTHORIZATION, BTN_DISABLE, BTN_ENABLE, BTN_CONFIG, BTN_EDIT_KM,SWITCH,BTN_LABEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getPageCache().put(USE_ORG, String.valueOf(RequestContext.get().getOrgId()));
        // Counts are refreshed as soon as the page's data is created, so the list does not show
        // stale values from the last run.
        updateKnlAndAgentCount();
    }

    @Override
    public void afterBindData(EventObject e) {
        // 判断是否需要提示升级
        Map<String, Object> result = AppParameterUtils.getAppParam();
        // Without a readable version the upgrade prompt is skipped, and the page still opens
        // normally.
        if (result == null || result.get("knlversion") == null) {
            log.error("KMManageListPlugin.preOpenForm 获取知识库版本失败。");
            return;
        }
        // The cast expects the parameter map to hold an Integer under this key.
        int knlversion = (int) result.get("knlversion");
        String showupgrade = this.getView().getPageCache().get("showupgrade");
        // The page-cache flag limits the prompt to once per page: with version 3 and no flag, the
        // modal opens and the flag is set to "true", so a later rebind skips it.
        if (knlversion < UpgradeKMEntityTask.TARGET_VERSION && !"true".equals(showupgrade)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("aikm_upgrade_kmentity");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            String appId = this.getView().getFormShowParameter().getAppId();
            formShowParameter.setCustomParam("appid", appId);
            formShowParameter.setCustomParam("needcompareversion", Boolean.TRUE);
            // The close callback closes this list unless the upgrade form returns "notclose".
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_CLOSE_KM));
            this.getView().showForm(formShowParameter);
            this.getView().getPageCache().put("showupgrade", "true");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BTN_NEW_KM.equals(itemKey)) {
            final String permName = ResManager.loadKDString("新增", "KMManageListPlugin_8", SYSTEM);
            // Cancelling stops itemClick from running for this item; validatePerm has already
            // shown the error message.
            boolean hasPerm = this.validatePerm("47156aff000000ac", permName);
            if (!hasPerm) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_NEW_KM:
                // The organisation comes from the page cache, not from the selected row.
                String useOrg = this.getPageCache().get(USE_ORG);
                if (StringUtils.isBlank(useOrg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到业务组织，请重新选择组织。", "KMManageListPlugin_0", SYSTEM));
                    return;
                }
                TreeView treeView = this.getTreeListView().getTreeView();
                String focusNodeId = treeView.getTreeState().getFocusNodeId();
                String rootId = this.getTreeModel().getRoot().getId();
                // With no focused node or with the root focused, the group sent is "0"; otherwise
                // it is the focused node's id.
                if (StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, rootId)) {
                    focusNodeId = "0";
                }
                FormShowParameter fsp = new FormShowParameter();
                // 创建新本体
                fsp.setFormId(ENTITY_KM_CREATE);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam(PARAM_CREATE_ORG, useOrg);
                fsp.setCustomParam(PARAM_GROUP_ID, focusNodeId);
                // Closing the create form refreshes the bill list in closedCallBack.
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CREATE_KM));
                this.getView().showForm(fsp);
                break;
            case BTN_REFRESH:
                this.updateKnlAndAgentCount();
                break;
            case "hittest":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_km_hittest");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection rows = billList.getSelectedRows();
                showParameter.setCustomParam("source", "km");
                // Primary keys of the selected rows go to the hit-test page as knowledgeids; with
                // no selection only the source marker is sent.
                if(rows!=null && rows.size() >0 ){
                    Object[] pks = rows.getPrimaryKeyValues();
                    showParameter.setCustomParam("knowledgeids",pks);
                }
                this.getView().showForm(showParameter);
                break;
            case SWITCH:
                doSwitch();
            default:
                break;
        }
    }

    private void doSwitch() {
        // Opens the list of the "gai_repo_info" entity in place of this list's detail actions.
        ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("gai_repo_info", true,0,false);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Authorization, config, edit and label buttons each map to a permission item, and a
        // cancelled event skips click. Enable, disable, switch and the tree's new button pass
        // through without a check.
        Object source = evt.getSource();
        if(source instanceof  Control) {
            String key = ((Control)source).getKey();
            if(BTN_AUTHORIZATION.equals(key)) {
                // 校验授权权限
                final String permName = ResManager.loadKDString("授权", "KMManageListPlugin_5", SYSTEM);
                boolean hasPerm = this.validatePerm(PERM_ITEM_AUTH, permName);
                if(!hasPerm) {
                    evt.setCancel(true);
                }
            }  else if(BTN_CONFIG.equals(key)) {
                // 校验配置权限
                final String permName = ResManager.loadKDString("配置", "KMManageListPlugin_6", SYSTEM);
                boolean hasPerm = this.validatePerm(PERM_ITEM_CONFIG, permName);
                if(!hasPerm) {
                    evt.setCancel(true);
                }
            }  else if(BTN_EDIT_KM.equals(key)) {
                // 校验修改本体权限
                final String permName = ResManager.loadKDString("修改", "KMManageListPlugin_7", SYSTEM);
                boolean hasPerm = this.validatePerm("4715a0df000000ac", permName);
                if(!hasPerm) {
                    evt.setCancel(true);
                }
            } else if (BTN_LABEL.equals(key)){
                // 校验标签配置权限
                final String permName = ResManager.loadKDString("标签配置", "KMManageListPlugin_10", SYSTEM);
                boolean hasPerm = this.validatePerm(PERM_ITEM_LABEL_CONFIG, permName);
                if(!hasPerm) {
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Every button handled below needs a focused row; with none, the click does nothing and
        // shows no message.
        Object focusRowPkId = this.getFocusRowPkId();
        if(StringUtils.isBlank(focusRowPkId)) {
            return;
        }
        if(source instanceof  Control) {
            String key = ((Control)source).getKey();
            if(BTN_AUTHORIZATION.equals(key)) {
                // 授权
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(FORM_KM_UPDATE);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam(PARAM_MANAGER_ID, focusRowPkId);
                // Authorization reuses the create callback id, so closing it also refreshes the
                // list.
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CREATE_KM));
                this.getView().showForm(fsp);
            } else if(BTN_DISABLE.equals(key)) {
                // 禁用
                disableKM(focusRowPkId);
            } else if(BTN_ENABLE.equals(key)) {
                // 启用
                enableKM(focusRowPkId);
            } else if(BTN_CONFIG.equals(key)) {
                // 配置
                ListView listView = (ListView)this.getView();
                // Config is looked up by the row's number, which openKMConfig maps to the entity
                // number.
                ListSelectedRow currentRow = listView.getCurrentSelectedRowInfo();
                openKMConfig(currentRow.getNumber());
            } else if (BTN_EDIT_KM.equals(key)) {
                // 编辑表模式
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(ENTITY_KM_EDIT);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam(PARAM_MANAGER_ID, focusRowPkId);
                fsp.setStatus(OperationStatus.EDIT);
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDIT_KM)); // 表单关闭回调
                this.getView().showForm(fsp);
            } else if(BTN_LABEL.equals(key)){
               // The cast expects the row's primary key to be a Long; the label manager is built
               // from the entity number resolved for that id.
               KMManager kmManager = new KMManager((Long) focusRowPkId);
               LabelManager labelManager = new LabelManager(kmManager.getKMEntityNumber());
               labelManager.showLabelManager(this.getView());
            }
        }
    }




    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // 标识
        if (FIELD_NUMBER.equals(fieldName)) {
            // The platform's default hyperlink action is cancelled, and the knowledge list for the
            // row opens instead.
            args.setCancel(true);
            ListView listView = (ListView)this.getView();
            ListSelectedRow currentRow = listView.getCurrentSelectedRowInfo();
            openKMList(currentRow.getNumber(),  currentRow.getName());
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow currentRow = evt.getCurrentListSelectedRow();
        openKMList(currentRow.getNumber(),  currentRow.getName());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case CALLBACK_CLOSE_KM:
                Object returnData = evt.getReturnData();
                // Any other return data, including null, closes this list page.
                if(!"notclose".equals(returnData)) {
                    this.getView().close();
                }
                break;
            // 创建本体和授权使用同一个回调标识
            case CALLBACK_CREATE_KM:
            // Create, authorization and edit all end in a plain refresh of the bill list.
            case CALLBACK_EDIT_KM:
                BillList billList = this.getControl("billlistap");
                billList.refresh();
                break;
            case CALLBACK_EDIT_CONFIG:
                Object configReturnData = evt.getReturnData();
                // Only a String return value is taken as an entity number to sync; other values
                // are ignored.
                if( configReturnData instanceof String) {
                    String kmEntityNumber = (String) configReturnData;
                    syncQAKMConfig(kmEntityNumber);
                }
                break;

        }
    }

    /**
     * 启用本体
     *
     * @param kmId 本体ID
     */
    private void enableKM(Object kmId) {
        // Runs the "enable" operation on the manager entity for one id. On failure only the first
        // error or validation message is shown.
        OperationResult result = OperationServiceHelper.executeOperate("enable", ENTITY_KM_MANAGER,
                new Object[] {kmId}, OperateOption.create());
        if(result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "KMManageListPlugin_3", SYSTEM));
        } else {
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if(!errorInfos.isEmpty()) {
                IOperateInfo errorInfo = errorInfos.get(0);
                this.getView().showTipNotification(errorInfo.getMessage());
            }
        }
        // The list is refreshed whatever the result, so the row's status column matches the stored
        // state.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 禁用本体
     *
     * @param kmId 本体ID
     */
    private void disableKM(Object kmId) {
        // Mirrors enableKM with the "disable" operation and its own success text.
        OperationResult result = OperationServiceHelper.executeOperate("disable", ENTITY_KM_MANAGER,
                new Object[] {kmId}, OperateOption.create());
        if(result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "KMManageListPlugin_4", SYSTEM));
        } else {
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if(!errorInfos.isEmpty()) {
                IOperateInfo errorInfo = errorInfos.get(0);
                this.getView().showTipNotification(errorInfo.getMessage());
            }
        }
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * 打开知识库的配置页
     *
     */
    private void openKMConfig(String kmNumber) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(ENTITY_KM_CONFIG);
        // Config rows are linked through kmformid.id to the entity number derived from the
        // knowledge-base number.
        String kmEntityNumber = KMManageUtils.getKMEntityNumber(kmNumber);
        DynamicObject kmConfig = QueryServiceHelper.queryOne(ENTITY_KM_CONFIG, "id", new QFilter[]{
                new QFilter("kmformid.id", "=", kmEntityNumber)
        });
        // Without a config row the knowledge base is not initialised and no form opens.
        if (null == kmConfig) {
            this.getView().showTipNotification(ResManager.loadKDString("当前知识库未初始化。", "KMManageListPlugin_12", SYSTEM));
            return;
        }
        Object configId = kmConfig.get("id");
        // The form opens on the found config row in edit status, in a new main tab.
        bsp.setPkId(configId);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setBillStatus(BillOperationStatus.EDIT);
        bsp.setStatus(OperationStatus.EDIT);
        bsp.setCustomParam("entityNumber", kmEntityNumber);
        bsp.setCustomParam("lockdesc", true);
        // Attaching this plugin makes every save in the config form also sync the QA config.
        bsp.addCustPlugin(KMConfigSavePlugin.class.getName());
        this.getView().showForm(bsp);
    }

    /**
     * 知识库正式表配置信息同步给问答表
     *
     * @param kmEntityNumber 知识库实体标识
     */
    private static void syncQAKMConfig(String kmEntityNumber) {
        // 知识库配置
        DynamicObject kmConfig = BusinessDataServiceHelper.loadSingle(ENTITY_KM_CONFIG, new QFilter[]{
                new QFilter("kmformid.id", "=", kmEntityNumber)
        });
        // 问答知识库配置
        DynamicObject qaKMConfig = BusinessDataServiceHelper.loadSingle(ENTITY_KM_CONFIG, new QFilter[]{
                new QFilter("kmformid.id", "=", kmEntityNumber + "_qa")
        });
        // Both the main config and its "_qa" counterpart must exist; if either is missing, nothing
        // is copied.
        if (null == kmConfig || null == qaKMConfig) {
            return;
        }
        // 将配置信息同步给问答
        DataEntityPropertyCollection properties = kmConfig.getDynamicObjectType().getProperties();
        // Every property is copied except the id, the form link, the name and localized
        // properties. The QA row keeps its own identity, form binding and display texts.
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if ("id".equals(propName)
                    || "kmformid".equals(propName)
                    || "kmformid_id".equals(propName)
                    || "name".equals(propName)
                    || property instanceof DynamicLocaleProperty) {
                continue;
            }
            qaKMConfig.set(propName, kmConfig.get(propName));
        }
        // 禁用索引
        qaKMConfig.set("enableindex", false);
        // Saved with the main config's type, which is the same config entity the QA row was loaded
        // from.
        SaveServiceHelper.save(kmConfig.getDataEntityType(), new Object[]{qaKMConfig});
    }

    /**
     * 打开知识库列表
     *
     * @param kmNumber 知识库编码
     * @param kmName 知识库名称
     */
    private void openKMList(String kmNumber, String kmName) {
        String entityNumber = KMManageUtils.getKMEntityNumber(kmNumber);
        // The metadata lookup throws KDException when no entity has this number; the user then
        // sees the number in a tip, and no list opens.
        try {
            EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (KDException exp) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("编码为“%s”的知识库实体不存在。", "KMManageListPlugin_2", SYSTEM), entityNumber));
            return;
        }

        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(entityNumber);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setCaption(kmName);
        this.getView().showForm(lsp);
    }

    /**
     * 重新计算知识数量和助手数量
     *
     */
    private void updateKnlAndAgentCount() {
        ListShowParameter lsp = (ListShowParameter)this.getView().getFormShowParameter();
        // In lookup mode the list is only used for picking, so no counts are recomputed or saved.
        if (lsp.isLookUp()) {
            return;
        }
        // The page id is captured on the request thread because the worker reaches the view
        // through the session by this id.
        String pageId = this.getView().getPageId();

        ThreadPools.executeOnce("km_manager_knl_count_update", () -> {
            // A null filter loads every manager record, so each run recomputes counts for all
            // knowledge bases. Only the fields read and counted here are loaded, so the save
            // below writes the two counts and leaves status and other fields as they are now.
            Map<Object, DynamicObject> managerMap = BusinessDataServiceHelper.loadFromCache(ENTITY_KM_MANAGER, "kmentityid,kmqaentityid,knlcount,assistantcount", null);
            Collection<DynamicObject> managers = managerMap.values();
            // 统计所有本体下助手的数量
            Map<Long, Integer> kmAssistantCountMap = getAssistantCount(new ArrayList<>(managerMap.keySet()));
            for (DynamicObject manager : managers) {
                String kmEntityId = manager.getString("kmentityid");
                String qaEntityId = manager.getString("kmqaentityid");
                List<Long> knlIds = getKnlIds(kmEntityId);
                List<Long> qaIds = getKnlIds(qaEntityId);
                // The knowledge count is the main entity's rows plus the QA entity's rows, for
                // example 120 + 30 = 150.
                manager.set("knlcount", knlIds.size()+qaIds.size());
                long kmId = manager.getLong("id");
                // Managers absent from the remote result get an assistant count of 0.
                manager.set("assistantcount", kmAssistantCountMap.getOrDefault(kmId, 0));
            }
            // All managers are saved in one batch before the view refresh, so the refreshed list
            // reads the new counts.
            SaveServiceHelper.save(managers.toArray(new DynamicObject[0]));

            IFormView view = SessionManager.getCurrent().getView(pageId);
            ((ListView)view).refresh();
            // 在当前画面更新完成之后，通知最外层窗口刷新tab上的更新状态
            String rootPageId = view.getFormShowParameter().getRootPageId();
            IFormView rootView = SessionManager.getCurrent().getViewNoPlugin(rootPageId);
            rootView.sendFormAction(view);
            PushMessage message = new PushMessage(PushMessageRange.RootPage, rootPageId, JSON.toJSONString(rootView.getActionResult()));
            PushServiceHelper.push(message);
        });
    }

    /**
     * 获取知识ID列表
     *
     * @param entityId 实体标识
     * @return 知识ID列表
     */
    private List<Long> getKnlIds(String entityId) {
        MainEntityType kmEntityType;
        try {
            // An id with no metadata makes the lookup throw; the error is logged and the count
            // falls to zero.
            kmEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        } catch (Exception e) {
            log.error(e.getMessage());
            return new ArrayList<>(0);
        }
        if (null == kmEntityType) {
            return new ArrayList<>(0);
        }

        // Fetches only the id column with no filter, so the list size is the entity's total row
        // count.
        DynamicObjectCollection knlDatas = QueryServiceHelper.query(kmEntityType.getName(),
                "id", null);
        if (null == knlDatas || knlDatas.isEmpty()) {
            return new ArrayList<>(0);
        }
        return knlDatas.stream().map(k -> k.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 根据知识库主键查询使用该知识库的智能助手数量
     * @param kmIds kmIds
     * @return Map<Long, Integer>
     */
    private Map<Long, Integer> getAssistantCount(List<Object> kmIds) {
        // With no managers the remote service is not called.
        if (kmIds.isEmpty()) {
            return new HashMap<>(0);
        }
        JSONObject param = new JSONObject();
        param.put("formId", ENTITY_KM_MANAGER);
        param.put("dataIds", kmIds);
        String result = "";
        try {
            // Any failure of the remote call is logged and yields an empty map, so every assistant
            // count becomes 0.
            result = (String) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRefrenceService", "queryRefrenceDetailDatas", new Object[]{JSON.toJSONString(param)});
            log.info("query param: {},queryRefrenceDetailDatas result: {}", param, result);
        } catch (Exception e) {
            log.error("Failed to query reference details: {}", e.getMessage());
            return new HashMap<>(0);
        }
        // The response is read as {"data": {kmId: [assistants]}}; for example
        // {"data":{"101":[a,b]}} maps 101 to 2.
        JSONObject resultJson = JSON.parseObject(result);
        JSONObject dataJson = resultJson.getJSONObject("data");
        if (null == dataJson || dataJson.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Integer> kmAssistantCountMap = new HashMap<>(dataJson.size());
        for (Map.Entry<String, Object> data : dataJson.entrySet()) {
            String kmId = data.getKey();
            JSONArray referenceAssistantInfos = (JSONArray) data.getValue();
            // Each key must parse as a long, and each value must be a JSON array, or the cast or
            // parse throws.
            kmAssistantCountMap.put(Long.parseLong(kmId), referenceAssistantInfos.size());
        }
        return kmAssistantCountMap;
    }

    /**
     * @param permItem 权限项标识
     * @param permName 权限项名称
     * @return 是否具有权限
     */
    private boolean validatePerm(String permItem, String permName) {
        // Checks the current user against this form's app, the manager entity and the permission
        // item. On failure the named error is shown here, so callers only need to cancel.
        boolean hasPerm = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                this.getView().getFormShowParameter().getAppId(),
                ENTITY_KM_MANAGER,
                permItem
        );
        if(!hasPerm) {
            String msg = ResManager.loadKDString("无“知识库管理”的“%s”权限，请联系管理员。", "KMManageListPlugin_11", SYSTEM);
            this.getView().showErrorNotification(String.format(msg, permName));
        }
        return hasPerm;
    }

    /**
     * Added by openKMConfig to the config form. It reads the "entityNumber" custom parameter
     * passed there and keeps the QA config in step after saving.
     */
    public static class KMConfigSavePlugin extends AbstractFormPlugin {
        @Override
        public void afterBindData(EventObject e) {
            Object entityNumber = this.getView().getFormShowParameter().getCustomParam("entityNumber");
            if (entityNumber == null) {
                return;
            }
            // When the QA entity has at least one row with status "C", the index method, vector
            // and es fields are locked.
            DynamicObject data = QueryServiceHelper.queryOne(entityNumber.toString() + "_qa", "id", new QFilter[]{new QFilter("status", "=", "C")});
            if (data != null) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"indexmethod", "vector", "es"});
            }
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            // Only a successful save triggers the sync, and failed or other operations leave the
            // QA config untouched.
            if (args.getOperateKey().equals("save") && args.getOperationResult().isSuccess()) {
                DynamicObject kmformid = (DynamicObject) this.getModel().getValue("kmformid");
                if (kmformid != null) {
                    // The linked form's number is used as the entity number for both config
                    // lookups in syncQAKMConfig.
                    syncQAKMConfig(kmformid.getString("number"));
                }
            }
        }
    }

}
