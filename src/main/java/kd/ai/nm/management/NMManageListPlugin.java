/*
 * Drives a tree-list page of noun knowledge bases. Toolbar items and per-row label and vector
 * controls open the create, edit, authorization, config and hit-test forms, or run enable and
 * disable operations on aikm_nounknl_manager records. Permissions are checked in the before-click
 * handlers through validatePerm, and cancelling the event there stops the matching itemClick or
 * click branch from running. Modal forms carry close callbacks whose action ids come back through
 * closedCallBack, which refreshes the billlistap list. Clicking the number hyperlink or
 * double-clicking a row turns the noun number into an entity number and opens that entity's list
 * in a new tab.
 */
package kd.ai.nm.management;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nm.utils.NMManageUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>nounKM Management List Plugin</h1>
 */
public class NMManageListPlugin extends AbstractTreeListPlugin {

    /**
     * Written to only by getKnlIds and getAssistantCount, and only when a lookup or a remote call
     * fails or returns.
     */
    private static final Logger log = LoggerFactory.getLogger(NMManageListPlugin.class);
    /**
     * Resource system passed to every ResManager.loadKDString call, so all prompts on this page
     * resolve from one string pool.
     */
    private static final String SYSTEM = "ai-km";// 资源所属系统
    /**
     * Target entity of the enable and disable operations, the permission object in validatePerm,
     * and the formId sent to the reference service.
     */
    private static final String ENTITY_NOUNKM_MANAGER = "aikm_nounknl_manager";// 通用知识库管理
    /**
     * Queried in openNMConfig by kmformid.id to find the config record to open for editing.
     */
    private static final String ENTITY_KM_CONFIG = "bos_knl_kmconfig";// 知识库配置
    private static final String ENTITY_NOUN_CREATE = "aikm_noun_create"; // 创建-新增名词知识库
    private static final String ENTITY_NOUN_EDIT = "aikm_noun_edit";// 编辑-修改名词知识库
    private static final String FORM_KM_UPDATE = "aikm_noun_perm_update";// 权限管理
    private static final String FIELD_NUMBER = "number";// 名词代码

    private static final String BTN_NEW_NM = "tblnewnm";// 新增名词

    private static final String BTN_REFRESH = "tblrefresh";// 刷新
    private static final String BTN_AUTHORIZATION = "btn_authorization";// 授权
    private static final String BTN_DISABLE = "btn_disable";// 禁用
    private static final String BTN_ENABLE = "btn_enable";// 启用
    private static final String BTN_CONFIG = "btn_config";// 配置
    private static final String BTN_EDIT_NM = "editnm";// 修改名词

    /**
     * Page cache key read when a new noun is added; a blank or missing value stops the create form
     * from opening.
     */
    private static final String USE_ORG = "createOrg";// 当前组织
    private static final String PARAM_CREATE_ORG = "createorg";// 创建组织
    private static final String PARAM_GROUP_ID = "group";// 组ID
    private static final String PARAM_MANAGER_ID = "manager_id";
    /**
     * Action ids matched in closedCallBack; the authorization form also uses CALLBACK_CREATE_KM,
     * so closing it refreshes the list as well.
     */
    private static final String CALLBACK_CREATE_KM = "CallBackCreateKM";// 返回标识-知识库创建
    private static final String CALLBACK_EDIT_KM = "callBackEditKM";// 返回标识-知识库修改
    private static final String CALLBACK_EDIT_CONFIG = "CallBackEditConfig";// 返回标识-知识配置

    private static final String CALLBACK_CLOSE_KM = "CallBackCloseKM";// 返回标识-关闭窗口
    // 授权、配置的权限项
    private static final String PERM_ITEM_AUTH = "4S69XB/TDL5N";
    private static final String PERM_ITEM_CONFIG = "4S6=1DPCQ83G";

    @Override
    public void registerListener(EventObject event) {
        // Registers the row-level label and vector keys so that beforeClick and click receive
        // their events; toolbar items arrive separately through beforeItemClick and itemClick.
        addClickListeners(BTN_AUTHORIZATION, BTN_DISABLE, BTN_ENABLE, BTN_CONFIG, BTN_EDIT_NM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getPageCache().put(USE_ORG, String.valueOf(RequestContext.get().getOrgId()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the new-noun item is permission-checked here; every other toolbar key passes
        // through to itemClick unchanged.
        final String itemKey = evt.getItemKey();
        // 新增名词
        if (BTN_NEW_NM.equals(itemKey)) {
            final String permName = ResManager.loadKDString("新增", "NMManageListPlugin_8", SYSTEM);
            final boolean hasPerm = validatePerm("47156aff000000ac", permName);
            if (!hasPerm) {
                // Cancelling here means itemClick never runs for this click, so the create form is
                // not opened; validatePerm has already shown the error.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {

        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_NEW_NM:
                // Checked before any form is built, so a missing organization leaves nothing
                // half-opened and only shows a tip.
                final String useOrg = getPageCache().get(USE_ORG);
                if (StringUtils.isBlank(useOrg)) {
                    // 请选择您的业务组织后再新增
                    getView().showTipNotification(ResManager.loadKDString("未获取到业务组织，请重新选择组织。",
                        "NMManageListPlugin_1", SYSTEM));
                    return;
                }
                // 未选中节点或选中根节点时，组ID传 "0"
                final TreeView treeView = getTreeListView().getTreeView();
                // Group id sent to the create form: a blank focus or the tree root both become
                // "0"; for example a focused child node "123" is sent as "123", while focusing the
                // root sends "0".
                String focusNodeId = treeView.getTreeState().getFocusNodeId();
                final String rootId = getTreeModel().getRoot().getId();
                if (StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, rootId)) {
                    focusNodeId = "0";
                }

                // 弹窗中直接新增名词
                final FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(ENTITY_NOUN_CREATE);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam("source", "noun");
                fsp.setCustomParam(PARAM_CREATE_ORG, useOrg);
                fsp.setCustomParam(PARAM_GROUP_ID, focusNodeId);
                // When the create form closes, closedCallBack receives CALLBACK_CREATE_KM and
                // refreshes the list so the new noun appears.
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CREATE_KM));
                getView().showForm(fsp);
                break;

            case "hittest":
                // Hit-test opens in a new main tab rather than a modal, and registers no close
                // callback, so closing it does not refresh this list.
                final FormShowParameter fspHittest = new FormShowParameter();
                fspHittest.setFormId("bos_km_hittest");
                fspHittest.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // 增加知识ID参数给到新的hittest页面
                BillList billList = getControl("billlistap");
                final ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                fspHittest.setCustomParam("source", "nm");
                // With no rows selected the knowledgeids parameter is left out entirely instead of
                // being sent empty.
                if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                    Object[] pks = listSelectedRowCollection.getPrimaryKeyValues();
                    fspHittest.setCustomParam("knowledgeids", pks);
                }

                getView().showForm(fspHittest);
                break;

            // Refresh needs no handling here and falls through to the default branch.
            case BTN_REFRESH:
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        // Labels cover authorization and config, while the vector covers noun editing; disable and
        // enable labels get no permission check in this method.
        Object source = e.getSource();
        if (source instanceof Label) {
            Label control = (Label)source;
            String key = control.getKey();
            // 授权
            if (BTN_AUTHORIZATION.equals(key)) {
                final String permName = ResManager.loadKDString("授权", "NMManageListPlugin_5", SYSTEM);
                final boolean hasPerm = validatePerm(PERM_ITEM_AUTH, permName);
                if (!hasPerm) {
                    e.setCancel(true);
                }
            }
            // 配置
            else if (BTN_CONFIG.equals(key)) {
                final String permName = ResManager.loadKDString("配置", "NMManageListPlugin_6", SYSTEM);
                final boolean hasPerm = validatePerm(PERM_ITEM_CONFIG, permName);
                if (!hasPerm) {
                    e.setCancel(true);
                }
            }

        } else if (source instanceof Vector) {
            Vector control = (Vector)source;
            String key = control.getKey();
            if (BTN_EDIT_NM.equals(key)) {
                final String permName = ResManager.loadKDString("修改", "NMManageListPlugin_7", SYSTEM);
                // Same pattern as the toolbar check: a failed check cancels the event so the edit
                // branch in click never runs.
                final boolean hasPerm = validatePerm("4715a0df000000ac", permName);
                if (!hasPerm) {
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();

        // Every row action needs the focused row's primary key; with none focused the method
        // returns before looking at the source control.
        final Object focusRowPkId = getFocusRowPkId();
        if (StringUtils.isBlank(focusRowPkId)) {
            return;
        }

        if (source instanceof Label) {
            Label control = (Label)source;
            String key = control.getKey();

            // 授权
            if (BTN_AUTHORIZATION.equals(key)) {
                final FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(FORM_KM_UPDATE);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam(PARAM_MANAGER_ID, focusRowPkId);
                // Reuses CALLBACK_CREATE_KM so closing the authorization form refreshes the list.
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CREATE_KM));
                getView().showForm(fsp);
            }
            // 禁用
            else if (BTN_DISABLE.equals(key)) {
                disableKM(focusRowPkId);
            }
            // 启用
            else if (BTN_ENABLE.equals(key)) {
                enableKM(focusRowPkId);
            }
            // 配置
            else if (BTN_CONFIG.equals(key)) {
                // Config is looked up by the row's noun number rather than its primary key,
                // because openNMConfig derives the entity number from that number.
                final ListSelectedRow currentRow = ((ListView)getView()).getCurrentSelectedRowInfo();
                openNMConfig(currentRow.getNumber());
            }

        } else if (source instanceof Vector) {
            Vector control = (Vector)source;
            String key = control.getKey();
            // 修改名词
            if (BTN_EDIT_NM.equals(key)) {
                final FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(ENTITY_NOUN_EDIT);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam(PARAM_MANAGER_ID, focusRowPkId);
                // Opened in EDIT status with the focused row's id as manager_id; closing returns
                // CALLBACK_EDIT_KM, which refreshes the list.
                fsp.setStatus(OperationStatus.EDIT);
                fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDIT_KM));
                getView().showForm(fsp);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        final String fieldName = args.getFieldName();
        if (FIELD_NUMBER.equals(fieldName)) {
            // Cancels the default hyperlink handling so the knowledge list of the noun entity
            // opens instead.
            args.setCancel(true);
            final ListSelectedRow currentRow = ((ListView)getView()).getCurrentSelectedRowInfo();
            openNMList(currentRow.getNumber(), currentRow.getName());
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Double-click follows the same path as the number hyperlink, using the clicked row's
        // number and name.
        final ListSelectedRow currentRow = evt.getCurrentListSelectedRow();
        openNMList(currentRow.getNumber(), currentRow.getName());
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {

        final String actionId = evt.getActionId();
        switch (actionId) {
            // 知识库创建、修改或授权后刷新列表
            case CALLBACK_CREATE_KM:
            case CALLBACK_EDIT_KM:
                BillList billList = getControl("billlistap");
                billList.refresh();
                break;

            // 这里通过给关闭传递参数来判断是否关闭页面
            case CALLBACK_CLOSE_KM:
                final Object returnData = evt.getReturnData();
                // Any return value other than the exact string "notclose", including null, closes
                // this view; for example returning "notclose" keeps the page open.
                if (!"notclose".equals(returnData)) {
                    getView().close();
                }
                break;

            case CALLBACK_EDIT_CONFIG:
            default:
                break;
        }
    }

    /**
     * 启用知识库
     * 
     * @param kmId 知识库名词ID
     */
    private void enableKM(final Object kmId) {
        // Runs the "enable" operation on a single primary key with default options; the outcome is
        // reported through notifications only.
        final String serviceKey = "enable";
        final String entityName = ENTITY_NOUNKM_MANAGER;
        final OperateOption option = OperateOption.create();
        final Object pkValue = kmId;
        final OperationResult result = OperationServiceHelper.executeOperate(serviceKey, entityName,
            new Object[] {pkValue}, option);
        if (result.isSuccess()) {
            getView().showSuccessNotification(
                ResManager.loadKDString("启用成功。", "NMManageListPlugin_3", SYSTEM));
        } else {
            // Only the first error or validation message is shown; if the failed result carries no
            // messages, nothing is shown at all.
            final List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if (!errorInfos.isEmpty()) {
                final IOperateInfo errorInfo = errorInfos.get(0);
                getView().showTipNotification(errorInfo.getMessage());
            }
        }
        // Refresh runs whether the operation succeeded or failed, so the row status always
        // reflects the stored state.
        BillList billList = getControl("billlistap");
        billList.refresh();
    }

    /**
     * 禁用知识库
     * 
     * @param kmId 知识库名词ID
     */
    private void disableKM(final Object kmId) {
        // Mirrors enableKM but runs the "disable" operation and shows the disable success text.
        final String serviceKey = "disable";
        final String entityName = ENTITY_NOUNKM_MANAGER;
        final OperateOption option = OperateOption.create();
        final Object pkValue = kmId;
        final OperationResult result = OperationServiceHelper.executeOperate(serviceKey, entityName,
            new Object[] {pkValue}, option);
        if (result.isSuccess()) {
            getView().showSuccessNotification(
                ResManager.loadKDString("禁用成功。", "NMManageListPlugin_4", SYSTEM));
        } else {
            final List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            if (!errorInfos.isEmpty()) {
                final IOperateInfo errorInfo = errorInfos.get(0);
                getView().showTipNotification(errorInfo.getMessage());
            }
        }
        // Refreshed on both success and failure, as in enableKM.
        BillList billList = getControl("billlistap");
        billList.refresh();
    }

    /**
     * 打开知识库配置
     * 
     * @param nounNumber 名词代码
     */
    private void openNMConfig(final String nounNumber) {

        final BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(ENTITY_KM_CONFIG);
        // Noun number turned into the entity number; the same conversion is used by openNMList, so
        // both paths address the same entity.
        final String nounEntityNumber = NMManageUtils.getNMEntityNumber(nounNumber);

        // 获取ID
        final DynamicObject kmConfig = QueryServiceHelper.queryOne(ENTITY_KM_CONFIG, "id",
            new QFilter[] {new QFilter("kmformid.id", "=", nounEntityNumber)});
        // Without a config row the library is not initialised and no form opens.
        if (null == kmConfig) {
            getView().showTipNotification(ResManager.loadKDString("当前名词知识库未初始化，请先执行“初始化知识库”。", "NMManageListPlugin_11", SYSTEM));
            return;
        }
        final Object configId = kmConfig.get("id");
        bsp.setPkId(configId);
        bsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDIT_CONFIG));
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 新tab页展示
        bsp.setBillStatus(BillOperationStatus.EDIT); // 页面展示状态为编辑
        bsp.setStatus(OperationStatus.EDIT); // 本次操作为修改
        // The entity number and a lockdesc flag are passed so the config form knows which noun
        // entity it serves.
        bsp.setCustomParam("entityNumber", nounEntityNumber);// 名词编码
        bsp.setCustomParam("lockdesc", true);// 描述字段锁住
        getView().showForm(bsp);
    }

    /**
     * 打开知识库列表
     * 
     * @param nmNumber 名词代码, 用作实体编码
     * @param nmName 名词名称
     */
    private void openNMList(final String nmNumber, final String nmName) {
        String entityNumber = NMManageUtils.getNMEntityNumber(nmNumber);

        // 检查实体是否存在
        try {
            // Called only to probe that the entity exists; a KDException means no such entity, so
            // a tip with the entity number is shown and no list opens.
            EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (KDException exp) {
            getView().showTipNotification(String.format(
                ResManager.loadKDString("编码为“%s”的知识库实体不存在。", "NMManageListPlugin_2", SYSTEM), entityNumber));
            return;
        }

        final ListShowParameter lsp = new ListShowParameter();
        // The list is opened for the derived entity and captioned with the noun name instead of
        // the entity's own title.
        lsp.setBillFormId(entityNumber);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 新tab页展示
        lsp.setCaption(nmName);
        getView().showForm(lsp);
    }

    /**
     * 统计指定知识库下的知识ID
     * 
     * @param entityId 实体名的缓存ID
     * @return 知识库下的知识ID
     */
    private List<Long> getKnlIds(final String entityId) {
        MainEntityType kmEntityType;
        try {
            // Any exception from the metadata lookup is logged and turned into an empty list, as
            // is a null type.
            kmEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        } catch (Exception e) {
            // 无法根据实体名称获得数据源, 返回空
            NMManageListPlugin.log.error(e.getMessage());
            return new ArrayList<>(0);
        }
        if (null == kmEntityType) {
            return new ArrayList<>(0);
        }

        // Passing null as the filter queries the id of every row of that entity.
        final DynamicObjectCollection knlDatas =
            QueryServiceHelper.query(kmEntityType.getName(), "id", null);
        if (null == knlDatas || knlDatas.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Each row's id is read as a long, giving one entry per stored knowledge record.
        return knlDatas.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 统计关联的智能助手
     * 
     * @param kmIds 知识库ID
     **/
    private Map<Long, Integer> getAssistantCount(final List<Object> kmIds) {
        // An empty id list returns an empty map before any remote call is made.
        if (kmIds.isEmpty()) {
            return new HashMap<>(0);
        }

        final JSONObject param = new JSONObject();
        param.put("formId", ENTITY_NOUNKM_MANAGER);
        param.put("dataIds", kmIds);

        String result = "";
        try {
            // Sends the JSON {formId, dataIds} as one serialized string argument to
            // queryRefrenceDetailDatas of GaiRefrenceService; any failure is logged and yields an
            // empty map.
            result = (String)DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiRefrenceService", "queryRefrenceDetailDatas", new Object[] {JSON.toJSONString(param)});
            NMManageListPlugin.log.info("query param: {},queryRefrenceDetailDatas result: {}", param, result);
        } catch (Exception e) {
            // 记录日志, 返回空
            NMManageListPlugin.log.error("Failed to query reference details: {}", e.getMessage());
            return new HashMap<>(0);
        }

        // Expects a "data" object keyed by knowledge base id strings with array values; a missing
        // or empty "data" yields an empty map.
        final JSONObject resultJson = JSON.parseObject(result);
        final JSONObject dataJson = resultJson.getJSONObject("data");
        if (null == dataJson || dataJson.isEmpty()) {
            return new HashMap<>(0);
        }

        final Map<Long, Integer> kmAssistantCountMap = new HashMap<>(dataJson.size());
        for (Map.Entry<String, Object> data : dataJson.entrySet()) {
            String kmId = data.getKey();
            JSONArray referenceAssistantInfos = (JSONArray)(data.getValue());
            // Each key is parsed as a long and mapped to the length of its array; for example
            // {"data":{"101":[a,b]}} gives 101 -> 2.
            kmAssistantCountMap.put(Long.parseLong(kmId), referenceAssistantInfos.size());
        }

        return kmAssistantCountMap;
    }

    /**
     * 校验权限
     * 
     * @param permissionItem 权限项
     * @param operation 名称
     * @return true:有权限，false:无权限
     */
    private boolean validatePerm(final String permissionItem, final String operation) {
        // Checks the current user against ENTITY_NOUNKM_MANAGER in the app of this form; on
        // failure the operation name is formatted into the error message before false is returned.
        final long userId = RequestContext.get().getCurrUserId();
        // 当前应用ID
        final String appId = getView().getFormShowParameter().getAppId();
        final boolean hasPerm = PermissionServiceHelper.checkPermission(userId, appId, ENTITY_NOUNKM_MANAGER,
            permissionItem);
        if (!hasPerm) {
            // 无“知识库管理”的“XXX”权限，请联系管理员
            final String msg = ResManager.loadKDString("无“知识库管理”的“%s”权限，请联系管理员。",
                "NMManageListPlugin_10", SYSTEM);
            getView().showErrorNotification(String.format(msg, operation));
            return false;
        }
        return true;
    }

}
