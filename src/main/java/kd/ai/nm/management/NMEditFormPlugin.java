/*
 * Edits one knowledge-base manager record (entity aikm_nounknl_manager), whose id arrives as the
 * manager_id custom parameter. When the form's data is created, the record is copied into the form
 * fields and its permission lists are cached as JSON in the page cache. On save, the cached lists
 * are first compared with the form: removed users and roles are unassigned, and current ones are
 * reassigned on the linked entity in a new transaction. Picture, description, name, status and
 * permission tags are then written back and the save operation runs. Permission checks gate the
 * permission panel and the save click, and each user or role picker is capped at 100 selections.
 */
package kd.ai.nm.management;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.ai.km.management.model.PermAssign;
import kd.ai.km.management.model.PermData;
import kd.ai.nm.base.NMDesignerData;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h3>知识管理 - 编辑</h3>
 *
 */
public class NMEditFormPlugin extends AbstractFormPlugin {
    private static final Logger log = LoggerFactory.getLogger(NMEditFormPlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString call, so all messages in this form
     * resolve from the same project.
     */
    private static final String SYSTEM = "ai-km";
    private static final String ENTITY_NOUNKNL_MANAGER = "aikm_nounknl_manager";
    private static final String BTN_SAVE = "btnok";
    private static final String FIELD_NAME = "knowledge_name";
    private static final String FIELD_NUMBER = "knowledge_number";
    private static final String FIELD_DESC = "knowledge_desc";
    private static final String FIELD_GROUP = "knowledge_group";
    private static final String FIELD_ENABLE_PERM = "enable_perm";
    private static final String FIELD_IMAGE = "knowledge_image";
    private static final String PARAM_MANAGER_ID = "manager_id";
    /**
     * Permission item checked in afterBindData; without it the whole permission panel is disabled.
     */
    private static final String PERM_ITEM_AUTH = "4S69XB/TDL5N";
    /**
     * Maximum selections kept by each of the four user pickers; extra rows beyond this are dropped
     * after F7 selection in validatePermCount.
     */
    private static final int PERM_USER_LIMIT = 100;
    private static final int PERM_ROLE_LIMIT = 100;

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_SAVE);
        // The F7 listeners are attached here, so each permission picker enforces its count limit
        // from the first selection.
        addAfterPermF7SelectListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the form from the stored record; throws KDBizException when manager_id is blank or
        // no record exists, so the form cannot open without a valid record.
        this.loadNMInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Checked against the current user and the app id of this form, so the same user may get a
        // different result under another app.
        boolean hasAuthPerm = PermissionServiceHelper.checkPermission(
            RequestContext.get().getCurrUserId(),
            this.getView().getFormShowParameter().getAppId(),
            NMEditFormPlugin.ENTITY_NOUNKNL_MANAGER,
            NMEditFormPlugin.PERM_ITEM_AUTH);
        // Only the permission panel is disabled; name, description and image stay editable, and
        // saving is gated separately in beforeClick.
        if (!hasAuthPerm) {
            // 无【知识库管理】的【授权】权限，不能修改权限
            this.getView().showTipNotification(ResManager.loadKDString("无“知识库管理”的“授权”权限，不能修改权限。",
                "NMEditFormPlugin_2", SYSTEM, new Object[] {}));
            // 设置整个权限分组不可用
            this.getView().setEnable(false, "flexpanelap_right_5");
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (FIELD_ENABLE_PERM.equals(property.getName())) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // 重新组装权限数据
            PermData permData = PermData.fromModel(this.getModel());
            if (oldValue != newValue && Boolean.TRUE.equals(newValue)) {
                // 启用了权限但权限数据为空时不做处理
                if (permData.isAllEmpty()) {
                }
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            if (BTN_SAVE.equals(key)) {
                // The save button requires a different permission item from the panel check in
                // afterBindData.
                boolean hasEditPerm = PermissionServiceHelper.checkPermission(
                        RequestContext.get().getCurrUserId(),
                        this.getView().getFormShowParameter().getAppId(),
                        NMEditFormPlugin.ENTITY_NOUNKNL_MANAGER,
                        "4715a0df000000ac");
                if (!hasEditPerm) {
                    // 无【知识库管理】的【修改】权限
                    this.getView().showErrorNotification(ResManager.loadKDString("无“知识库管理”的“修改”权限，请联系管理员。",
                        "NMEditFormPlugin_3", SYSTEM, new Object[] {}));
                    // Cancelling the click event stops the save in click from running, so no
                    // permission assignment or record update happens.
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            if (BTN_SAVE.equals(key)) {
                // 先将权限数据对应到知识实体上
                assignPermToKnowledgeEntity();
                // 保存【知识库管理】
                OperationResult result = saveKMManager();
                // Success means the result carries no errors or validation messages; any entry
                // routes to showOperationResult and the form stays open.
                if (result.getAllErrorOrValidateInfo().isEmpty()) {
                    // 保存成功
                    String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                    // The parent view is fetched without plugins so the success message and the
                    // form action can be sent to it before this form closes.
                    IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
                    parentView.showSuccessNotification(ResManager.loadKDString("知识库保存成功。",
                        "NMEditFormPlugin_0", SYSTEM, new Object[] {}));
                    this.getView().sendFormAction(parentView);
                    this.getView().close();
                } else {
                    // 保存失败，提示错误
                    this.getView().showOperationResult(result);
                }
            }
        }
    }

    /**
     * 保存知识库管理 - ai-km/aikm_nounknl_manager
     * @return 操作结果
     */
    private OperationResult saveKMManager() {
        // 加载要保存的数据
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(ENTITY_NOUNKNL_MANAGER);
        // Reloads the record fresh by id instead of reusing the instance from loadNMInfo, so the
        // save works on the current stored values.
        DynamicObject managerData =
            BusinessDataServiceHelper.loadSingle(
                this.getView().getFormShowParameter().getCustomParam(PARAM_MANAGER_ID), managerType);
        // 组装数据
        managerData.set("picturefield", this.getModel().getValue(FIELD_IMAGE));
        managerData.set("desc", this.getModel().getValue(FIELD_DESC));
        // The form value is unboxed to a primitive boolean, so the field is expected to always
        // hold a Boolean.
        boolean enablePerm = (boolean) this.getModel().getValue(FIELD_ENABLE_PERM);
        int authorizeStatus =  managerData.getInt("authorizestatus");
        // Any nonzero authorizestatus counts as enabled, matching how loadNMInfo sets the
        // enable_perm checkbox.
        boolean oldEnablePerm = authorizeStatus != 0;
        // 权限数据特殊处理
        PermData permData = PermData.fromModel(this.getModel());
        
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue(FIELD_NAME);
     	ILocaleString oldName = managerData.getLocaleString("name");
     		
        // Status, name and designer data are rewritten only when the enable flag flips or the
        // localized name differs; the permission tags are stored whenever permission is enabled,
        // so edited user and role lists are kept.
        if (oldEnablePerm != enablePerm || isLocaleStringChanged(name, oldName )) {
            // 启用了权限
            if (enablePerm) {
                // Status 1 means enabled with all eight lists empty, and 2 means enabled with at
                // least one user or role, e.g. one view role gives 2.
                managerData.set("authorizestatus", permData.isAllEmpty() ? 1 : 2);
                setManagerPermissions(managerData, permData);
            } else if (!enablePerm) {
                // 关掉了权限，清空所有角色权限以及用户权限
                managerData.set("authorizestatus", 0);
                // Eight empty lists clear every user and role tag when permission is turned off.
                setManagerPermissions(managerData, new PermData(new ArrayList<>(0), new ArrayList<>(0),
                    new ArrayList<>(0), new ArrayList<>(0), new ArrayList<>(0), new ArrayList<>(0),
                    new ArrayList<>(0), new ArrayList<>(0)));
            }
            // 更新知识库名称
            managerData.set("name", name);
            // Propagates the number, enable flag and new name to NMDesignerData before the save
            // operation runs.
            NMDesignerData.modify(managerData.getString("number"), enablePerm, LocaleString.fromMap(name));
        } else if (enablePerm) {
            managerData.set("authorizestatus", permData.isAllEmpty() ? 1 : 2);
            setManagerPermissions(managerData, permData);
        }
        
        // 保存
        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY_NOUNKNL_MANAGER,
                new DynamicObject[] {managerData}, null);
        return result;
    }

    /**
     * 加载知识库管理信息
     */
    private void loadNMInfo() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object managerId = fsp.getCustomParam(PARAM_MANAGER_ID);
        // A missing parameter and a missing record raise the same message, so the caller cannot
        // tell them apart.
        if (StringUtils.isBlank(managerId)) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的知识库管理数据。", "NMEditFormPlugin_1", SYSTEM, new Object[] {}));
        }
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(ENTITY_NOUNKNL_MANAGER);
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(managerId, managerType);
        if (null == managerData) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的知识库管理数据。", "NMEditFormPlugin_1", SYSTEM, new Object[] {}));
        }
        // 给基本信息赋值
        this.getModel().setValue(FIELD_NAME, managerData.get("name"));
        this.getModel().setValue(FIELD_NUMBER, managerData.get("number"));
        this.getModel().setValue(FIELD_DESC, managerData.get("desc"));
        this.getModel().setValue(FIELD_GROUP, managerData.get("group"));
        // authorizestatus 0 unchecks the box; both 1 and 2 check it.
        this.getModel().setValue(FIELD_ENABLE_PERM, managerData.getInt("authorizestatus") != 0);
        this.getModel().setValue(FIELD_IMAGE, managerData.get("picturefield"));

        // 给权限赋值，需要转换字符串格式为列表
        PermData permData = PermData.fromDynamicObject(managerData);
        // 设置4类用户的权限
        this.getModel().setValue("perm_admin_user", permData.getAdminUsers().toArray());
        this.getModel().setValue("perm_edit_user", permData.getEditUsers().toArray());
        this.getModel().setValue("perm_audit_user", permData.getAuditUsers().toArray());
        this.getModel().setValue("perm_view_user", permData.getViewUsers().toArray());
        // 设置4类角色的权限
        this.getModel().setValue("perm_admin_role", permData.getAdminRoles().toArray());
        this.getModel().setValue("perm_edit_role", permData.getEditRoles().toArray());
        this.getModel().setValue("perm_audit_role", permData.getAuditRoles().toArray());
        this.getModel().setValue("perm_view_role", permData.getViewRoles().toArray());

        // 缓存原始权限数据
        setPermissionDataToCache(managerData);
    }

    /**
     * 设置知识库管理的权限属性
     * @param managerData 知识库管理数据
     * @param permData 权限数据
     */
    private void setManagerPermissions(DynamicObject managerData, PermData permData) {
        // Each list is stored as a string tag through PermData.convertToString; loadNMInfo
        // reverses this with PermData.fromDynamicObject.
        managerData.set("adminuser_tag", PermData.convertToString(permData.getAdminUsers()));
        managerData.set("adminrole_tag", PermData.convertToString(permData.getAdminRoles()));
        managerData.set("edituser_tag", PermData.convertToString(permData.getEditUsers()));
        managerData.set("editrole_tag", PermData.convertToString(permData.getEditRoles()));
        managerData.set("audituser_tag", PermData.convertToString(permData.getAuditUsers()));
        managerData.set("auditrole_tag", PermData.convertToString(permData.getAuditRoles()));
        managerData.set("viewuser_tag", PermData.convertToString(permData.getViewUsers()));
        managerData.set("viewrole_tag", PermData.convertToString(permData.getViewRoles()));
    }

    /**
     * 设置权限数据到页面缓存
     * @param managerData 知识库管理数据
     */
    private void setPermissionDataToCache(DynamicObject managerData) {
        PermData permData = PermData.fromDynamicObject(managerData);
        // Serialised with fastjson so the snapshot survives across requests in the page cache;
        // getPermissionFromCache reads it back with the same library.
        getPageCache().put("permissionData", JSON.toJSONString(permData));
    }

    /**
     * 从页面缓存中获取权限数据
     * @return 权限数据
     */
    private PermData getPermissionFromCache() {
        String permissionJson = getPageCache().get("permissionData");
        // Returns null when nothing was cached under permissionData, since parseObject gets a null
        // string.
        return JSON.parseObject(permissionJson, PermData.class);
    }

    /**
     * <h3>将权限分配到知识实体</h3>
     */
    private void assignPermToKnowledgeEntity() {
        Object managerId = getView().getFormShowParameter().getCustomParam(PARAM_MANAGER_ID);
        // Only a Long id is accepted here, even though loadNMInfo accepts any non-blank value.
        if (!(managerId instanceof Long)) {
            throw new RuntimeException("Manager ID cannot be empty");
        }

        MainEntityType managerType = EntityMetadataCache.getDataEntityType(ENTITY_NOUNKNL_MANAGER);
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(managerId, managerType);

        if (managerData == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的知识库管理数据。", "NMEditFormPlugin_1", SYSTEM, new Object[] {}));
        }

        // The linked entity is found through the manager's nounentityid, and its number is the
        // single target of every assign and unassign call.
        String nounEntityNum = MetadataDao.getNumberById(managerData.get("nounentityid").toString());
        List<String> entityNumbers = Collections.singletonList(nounEntityNum);
        PermData permData = PermData.fromModel(getModel());

        // 处理权限变更
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                PermData cachePermData = getPermissionFromCache();
                PermDiff permDiff = comparePermData(cachePermData, permData);

                // 移除已取消的权限
                if (permDiff.hasRemovedItems()) {
                    PermAssign.unAssignUser(entityNumbers, permDiff.getRemovedUsers());
                    PermAssign.unAssignRole(entityNumbers, permDiff.getRemovedRoles());
                }

                // 处理用户权限
                Map<PermAssign.PermItemType, List<Long>> userPermMap = new EnumMap<>(PermAssign.PermItemType.class);
                userPermMap.put(PermAssign.PermItemType.ADMIN, permData.getAdminUsers());
                userPermMap.put(PermAssign.PermItemType.EDIT, permData.getEditUsers());
                userPermMap.put(PermAssign.PermItemType.AUDIT, permData.getAuditUsers());
                userPermMap.put(PermAssign.PermItemType.VIEW, permData.getViewUsers());

                // All four unassign passes finish before any assign, so an assignment made for one
                // type is never undone by unassigning a later type.
                userPermMap.forEach((permType, users) -> PermAssign.unAssignUser(entityNumbers, users));
                userPermMap.forEach((permType, users) -> PermAssign.assignUser(entityNumbers, users, permType));

                // 处理角色权限
                Map<PermAssign.PermItemType, List<String>> rolePermMap = new EnumMap<>(PermAssign.PermItemType.class);
                rolePermMap.put(PermAssign.PermItemType.ADMIN, permData.getAdminRoles());
                rolePermMap.put(PermAssign.PermItemType.EDIT, permData.getEditRoles());
                rolePermMap.put(PermAssign.PermItemType.AUDIT, permData.getAuditRoles());
                rolePermMap.put(PermAssign.PermItemType.VIEW, permData.getViewRoles());

                rolePermMap.forEach((permType, roles) -> PermAssign.unAssignRole(entityNumbers, roles));
                rolePermMap.forEach((permType, roles) -> PermAssign.assignRole(entityNumbers, roles, permType));

            } catch (Exception e) {
                // Any failure marks the new transaction for rollback and is rethrown unchecked,
                // which stops click before saveKMManager runs.
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * <h3>比较新旧权限数据差异</h3>
     * @param cachePermData 缓存的旧权限数据
     * @param currentPerm 当前的新权限数据
     * @return 权限差异信息
     */
    private PermDiff comparePermData(PermData cachePermData, PermData currentPerm) {
        // 计算用户差异
        List<Long> removedUsers = new ArrayList<>();
        addRemovedItems(removedUsers, cachePermData.getAdminUsers(), currentPerm.getAdminUsers());
        addRemovedItems(removedUsers, cachePermData.getEditUsers(), currentPerm.getEditUsers());
        addRemovedItems(removedUsers, cachePermData.getAuditUsers(), currentPerm.getAuditUsers());
        addRemovedItems(removedUsers, cachePermData.getViewUsers(), currentPerm.getViewUsers());
        // The LinkedHashSet drops duplicates but keeps first-seen order; e.g. old admin [1,2], new
        // admin [2], old view [1], new view [] yields [1,1], which becomes [1].
        removedUsers = new ArrayList<>(new LinkedHashSet<>(removedUsers));

        // 计算角色差异
        List<String> removedRoles = new ArrayList<>();
        addRemovedItems(removedRoles, cachePermData.getAdminRoles(), currentPerm.getAdminRoles());
        addRemovedItems(removedRoles, cachePermData.getEditRoles(), currentPerm.getEditRoles());
        addRemovedItems(removedRoles, cachePermData.getAuditRoles(), currentPerm.getAuditRoles());
        addRemovedItems(removedRoles, cachePermData.getViewRoles(), currentPerm.getViewRoles());
        removedRoles = new ArrayList<>(new LinkedHashSet<>(removedRoles));

        return new PermDiff(removedUsers, removedRoles);
    }

    /**
     * <h3>添加已移除的项目到列表</h3>
     * @param removedItems 目标列表
     * @param originalItems 原始项目列表
     * @param currentItems 当前项目列表
     * @param <T> 项目类型
     */
    private <T> void addRemovedItems(List<T> removedItems, List<T> originalItems, List<T> currentItems) {
        // A null old list contributes nothing, and a null new list counts every old item as
        // removed.
        if (originalItems == null) {
            return;
        }
        if (currentItems == null) {
            removedItems.addAll(originalItems);
            return;
        }

        for (T item : originalItems) {
            // Uses contains on a list, so each check is linear; the 100-item caps keep the lists
            // small.
            if (!currentItems.contains(item)) {
                removedItems.add(item);
            }
        }
    }

    /**
     * <h3>权限变更差异</h3>
     */
    private static class PermDiff {
        private final List<Long> removedUsers;
        private final List<String> removedRoles;

        public PermDiff(List<Long> removedUsers, List<String> removedRoles) {
            // Null lists become empty lists, so hasRemovedItems and the unassign calls never see
            // null.
            this.removedUsers = removedUsers != null ? removedUsers : new ArrayList<>();
            this.removedRoles = removedRoles != null ? removedRoles : new ArrayList<>();
        }

        public List<Long> getRemovedUsers() {
            return removedUsers;
        }

        public List<String> getRemovedRoles() {
            return removedRoles;
        }

        public boolean hasRemovedItems() {
            return !removedUsers.isEmpty() || !removedRoles.isEmpty();
        }
    }

    /**
     * <h3>监听用户、角色选择 - 并控制个数限制</h3>
     */
    private void addAfterPermF7SelectListener() {
        // 权限用户
        String fieldType = ResManager.loadKDString("用户", "NMEditFormPlugin_4", SYSTEM, new Object[] {});
        validatePermCount("perm_admin_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_edit_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_audit_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_view_user", fieldType, PERM_USER_LIMIT);

        // 权限角色
        fieldType = ResManager.loadKDString("角色", "NMEditFormPlugin_5", SYSTEM, new Object[] {});
        validatePermCount("perm_admin_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_edit_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_audit_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_view_role", fieldType, PERM_ROLE_LIMIT);
    }

    /**
     * <h3>权限个数限制</h3>
     * @param field 字段ID
     * @param type 字段名
     * @param limit 限制数
     */
    private void validatePermCount(String field, String type, int limit) {
        // The message is formatted once when the listener is registered, with %1$s as the user or
        // role label and %2$s as the limit.
        MulBasedataEdit permEdit = this.getControl(field);
        String msg =
            String.format(
                ResManager.loadKDString("当前已选%1$s数量超过限制，将只保留前%2$s个。", "NMEditFormPlugin_6", SYSTEM, new Object[] {}),
                type, limit);
        permEdit.addAfterF7SelectListener(evt -> {
            ListSelectedRowCollection col = evt.getListSelectedRowCollection();
            // Only selections over the limit are trimmed; e.g. picking 120 users keeps the first
            // 100 primary keys in selection order and shows the tip once.
            if (col.size() > limit) {
                this.getView().showTipNotification(msg);
                this.getModel().setValue(field, col.stream().limit(limit).map(ListSelectedRow::getPrimaryKeyValue).toArray());
            }
        });
    }
    
    /**
     * <h2>国际化字符串是否发生变化</h2>
     * @param newNameMap 新名称
     * @param oldNameMap 原始名称
     * @return 发生变化返回true
     */
    private boolean isLocaleStringChanged(OrmLocaleValue newNameMap, ILocaleString oldNameMap) {
    	// A null new name is treated as no change, so the name and status block in saveKMManager
    	// is not entered on that account.
    	if(null == newNameMap) {
    		return false;
    	}
    	// Different locale counts mean a change, e.g. old {zh_CN:A} against new {zh_CN:A, en_US:B}
    	// returns true.
    	if(newNameMap.size()!=oldNameMap.size()) {
    		return true;
    	}
    	for (Map.Entry<String, String> nameItem : newNameMap.entrySet()) {
    		String lcId = nameItem.getKey();
    		String newName = nameItem.getValue();
    		// With equal counts, any locale missing from the old value or holding different text
    		// counts as a change.
    		if(!oldNameMap.containsKey(lcId) ||  !StringUtils.equals(newName,oldNameMap.get(lcId))) {
    			return true;
    		}
    	}
    	return false;
    }
}
