/*
 * Edits user and role grants (admin, edit, audit, view) for one knowledge-base manager record
 * whose id arrives as the "manager_id" form parameter. On open, the record is loaded, shown in
 * eight multi-select fields, and snapshotted as JSON in the page cache. On confirm, the snapshot
 * is diffed against the fields so dropped users and roles lose their grants, current selections
 * are re-granted on the entity in a new transaction, and the manager record is then saved with its
 * tag fields and status. F7 listeners cap each field's selection at a fixed count.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NMPermEditFormPlugin extends AbstractFormPlugin {
    private static final Logger log = LoggerFactory.getLogger(NMPermEditFormPlugin.class);

    private static final String SYSTEM = "ai-km";
    private static final String MANAGER_ENTITY = "aikm_nounknl_manager";
    /**
     * Upper bound on how many users a single user field may keep after an F7 selection; the role
     * bound below works the same way.
     */
    private static final int PERM_USER_LIMIT = 100;
    private static final int PERM_ROLE_LIMIT = 100;

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        // Must run at listener registration so the F7 caps are attached before the user can open
        // any selector.
        addAfterPermF7SelectListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Load, show and cache use the same record, so the cached snapshot matches what the fields
        // first display and later diffs start from it.
        DynamicObject managerData = loadPermissionData();
        fillPermissionView(managerData);
        setPermissionDataToCache(managerData);
    }

    @Override
    public void click(EventObject evt) {
        // Only the confirm button is handled; other clicks fall through untouched.
        if (!"btnok".equals(((Button) evt.getSource()).getKey())) {
            return;
        }
        // The grants and the manager save share one transaction, so a failed save takes the grant
        // changes back too.
        try (TXHandle txHandle = TX.requiresNew()) {
            // Entity grants are written before the manager record is saved; a failure in the grant
            // step throws, so the save is never reached.
            assignPermToKnowledgeEntity();
            OperationResult result = saveKnowledgeBaseManager();
            // Success means no error or validation entries at all; otherwise the grants are rolled
            // back, the result is shown and the form stays open.
            if (result.getAllErrorOrValidateInfo().isEmpty()) {
                getView().getParentView().showSuccessNotification(ResManager.loadKDString("授权成功。", "NMPermEditFormPlugin_1", SYSTEM));
                // The parent is notified and this form closed only after a clean save.
                getView().sendFormAction(getView().getParentView());
                getView().close();
            } else {
                txHandle.markRollback();
                getView().showOperationResult(result);
            }
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
        }
    }

    private DynamicObject loadPermissionData() {
        try {
            Object managerId = getView().getFormShowParameter().getCustomParam("manager_id");
            // A missing id (null) or one of another type both fail here.
            if (!(managerId instanceof Long)) {
                log.error("Invalid manager ID type: {}", managerId != null ? managerId.getClass().getName() : "null");
                throw new RuntimeException("Manager ID cannot be empty");
            }

            MainEntityType managerType = EntityMetadataCache.getDataEntityType(MANAGER_ENTITY);
            DynamicObject managerData = BusinessDataServiceHelper.loadSingle(managerId, managerType);

            if (managerData == null) {
                log.error("Manager data not found for ID: {}", managerId);
                throw new KDBizException(ResManager.loadKDString("未找到对应的知识库管理数据。", "NMPermEditFormPlugin_2", SYSTEM));
            }

            return managerData;
        } catch (Exception e) {
            log.error("Permission data load failed: {}", e.getMessage(), e);
            throw new KDBizException(ResManager.loadKDString("加载权限数据失败: ", "NMPermEditFormPlugin_0", SYSTEM) + e.getMessage());
        }
    }

    private void fillPermissionView(DynamicObject managerData) {
        PermData permData = PermData.fromDynamicObject(managerData);
        // Each list is set as an array so the multi-select field receives all values at once.
        getModel().setValue("perm_admin_user", permData.getAdminUsers().toArray());
        getModel().setValue("perm_edit_user", permData.getEditUsers().toArray());
        getModel().setValue("perm_audit_user", permData.getAuditUsers().toArray());
        getModel().setValue("perm_view_user", permData.getViewUsers().toArray());

        getModel().setValue("perm_admin_role", permData.getAdminRoles().toArray());
        getModel().setValue("perm_edit_role", permData.getEditRoles().toArray());
        getModel().setValue("perm_audit_role", permData.getAuditRoles().toArray());
        getModel().setValue("perm_view_role", permData.getViewRoles().toArray());
    }

    private void setPermissionDataToCache(DynamicObject managerData) {
        PermData permData = PermData.fromDynamicObject(managerData);
        // Written only once, when the form's data is created, so the cache holds the grants as
        // they were at open, not as edited.
        getPageCache().put("permissionData", JSON.toJSONString(permData));
    }

    private PermData getPermissionFromCache() {
        String permissionJson = getPageCache().get("permissionData");
        return JSON.parseObject(permissionJson, PermData.class);
    }

    private OperationResult saveKnowledgeBaseManager() {
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(MANAGER_ENTITY);
        // Reloads the record fresh rather than reusing the copy from form open, then overwrites
        // its permission fields from the current model.
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("manager_id"), managerType);

        setManagerPermissions(managerData);

        return OperationServiceHelper.executeOperate("save", MANAGER_ENTITY, new DynamicObject[]{managerData}, null);
    }

    private void setManagerPermissions(DynamicObject managerData) {
        PermData permData = PermData.fromModel(getModel());

        // Status is 1 when every user and role list is empty, otherwise 2.
        int authorizeStatus = 2;
        if (permData.isAllEmpty()) {
            authorizeStatus = 1;
        }
        managerData.set("authorizestatus", authorizeStatus);

        // Each permission list is stored as a string tag on the manager record, one field per
        // permission type and user/role kind.
        managerData.set("adminuser_tag", PermData.convertToString(permData.getAdminUsers()));
        managerData.set("adminrole_tag", PermData.convertToString(permData.getAdminRoles()));
        managerData.set("edituser_tag", PermData.convertToString(permData.getEditUsers()));
        managerData.set("editrole_tag", PermData.convertToString(permData.getEditRoles()));
        managerData.set("audituser_tag", PermData.convertToString(permData.getAuditUsers()));
        managerData.set("auditrole_tag", PermData.convertToString(permData.getAuditRoles()));
        managerData.set("viewuser_tag", PermData.convertToString(permData.getViewUsers()));
        managerData.set("viewrole_tag", PermData.convertToString(permData.getViewRoles()));
    }

    private void assignPermToKnowledgeEntity() {
        Object managerId = getView().getFormShowParameter().getCustomParam("manager_id");
        // Checked again here because the id is read anew from the form parameters on confirm.
        if (!(managerId instanceof Long)) {
            throw new RuntimeException("Manager ID cannot be empty");
        }

        MainEntityType managerType = EntityMetadataCache.getDataEntityType(MANAGER_ENTITY);
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(managerId, managerType);
        if (managerData == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的知识库管理数据。", "NMPermEditFormPlugin_2", SYSTEM));
        }

        // The record's noun entity id is turned into its metadata number, which serves as the only
        // target entity for every grant call below.
        String nounEntityNum = MetadataDao.getNumberById(managerData.get("nounentityid").toString());
        List<String> entityNumbers = Collections.singletonList(nounEntityNum);
        PermData permData = PermData.fromModel(getModel());

        // Grant changes join the confirm's transaction; any failure marks it for rollback and is
        // rethrown wrapped, which the click handler reports.
        try (TXHandle txHandle = TX.required()) {
            try {
                PermData cachePermData = getPermissionFromCache();
                // Only items present at open and absent now count as removed; newly added ones
                // appear in the re-grant pass below.
                PermDiff permDiff = comparePermData(cachePermData, permData);

                if (permDiff.hasRemovedItems()) {
                    PermAssign.unAssignUser(entityNumbers, permDiff.getRemovedUsers());
                    PermAssign.unAssignRole(entityNumbers, permDiff.getRemovedRoles());
                }

                // An EnumMap iterates keys in enum declaration order, so grants are applied to the
                // permission types in a fixed order.
                Map<PermAssign.PermItemType, List<Long>> userPermMap = new EnumMap<>(kd.ai.km.management.model.PermAssign.PermItemType.class);
                userPermMap.put(kd.ai.km.management.model.PermAssign.PermItemType.ADMIN, permData.getAdminUsers());
                userPermMap.put(kd.ai.km.management.model.PermAssign.PermItemType.EDIT, permData.getEditUsers());
                userPermMap.put(kd.ai.km.management.model.PermAssign.PermItemType.AUDIT, permData.getAuditUsers());
                userPermMap.put(kd.ai.km.management.model.PermAssign.PermItemType.VIEW, permData.getViewUsers());

                // Clear existing grants of the selected users before assigning each permission type
                userPermMap.forEach((permType, users) -> PermAssign.unAssignUser(entityNumbers, users));
                // Runs only after the previous forEach has finished, so every listed user's grants
                // are cleared across all types before any type is granted.
                userPermMap.forEach((permType, users) -> PermAssign.assignUser(entityNumbers, users, permType));

                Map<PermAssign.PermItemType, List<String>> rolePermMap = new EnumMap<>(kd.ai.km.management.model.PermAssign.PermItemType.class);
                rolePermMap.put(kd.ai.km.management.model.PermAssign.PermItemType.ADMIN, permData.getAdminRoles());
                rolePermMap.put(kd.ai.km.management.model.PermAssign.PermItemType.EDIT, permData.getEditRoles());
                rolePermMap.put(kd.ai.km.management.model.PermAssign.PermItemType.AUDIT, permData.getAuditRoles());
                rolePermMap.put(kd.ai.km.management.model.PermAssign.PermItemType.VIEW, permData.getViewRoles());

                // Roles follow the same two passes as users: clear all listed roles, then grant
                // each type.
                rolePermMap.forEach((permType, roles) -> PermAssign.unAssignRole(entityNumbers, roles));
                rolePermMap.forEach((permType, roles) -> PermAssign.assignRole(entityNumbers, roles, permType));

            } catch (Exception ex) {
                txHandle.markRollback();
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Collects items removed from any of the four types into one list per kind. Example: cached
     * admin [1,2] and view [2,3], current admin [1] and view [3]; both types yield 2, giving
     * [2,2], which deduplicates to [2].
     */
    private PermDiff comparePermData(PermData cachePermData, PermData currentPerm) {
        List<Long> removedUsers = new ArrayList<>();
        addRemovedItems(removedUsers, cachePermData.getAdminUsers(), currentPerm.getAdminUsers());
        addRemovedItems(removedUsers, cachePermData.getEditUsers(), currentPerm.getEditUsers());
        addRemovedItems(removedUsers, cachePermData.getAuditUsers(), currentPerm.getAuditUsers());
        addRemovedItems(removedUsers, cachePermData.getViewUsers(), currentPerm.getViewUsers());
        // The LinkedHashSet drops duplicates while keeping first-seen order.
        removedUsers = new ArrayList<>(new LinkedHashSet<>(removedUsers));

        List<String> removedRoles = new ArrayList<>();
        addRemovedItems(removedRoles, cachePermData.getAdminRoles(), currentPerm.getAdminRoles());
        addRemovedItems(removedRoles, cachePermData.getEditRoles(), currentPerm.getEditRoles());
        addRemovedItems(removedRoles, cachePermData.getAuditRoles(), currentPerm.getAuditRoles());
        addRemovedItems(removedRoles, cachePermData.getViewRoles(), currentPerm.getViewRoles());
        removedRoles = new ArrayList<>(new LinkedHashSet<>(removedRoles));

        return new PermDiff(removedUsers, removedRoles);
    }

    /**
     * Appends to removedItems every original item not in currentItems, compared with equals via
     * contains. A null original list adds nothing; a null current list counts every original item
     * as removed.
     */
    private <T> void addRemovedItems(List<T> removedItems, List<T> originalItems, List<T> currentItems) {
        if (originalItems == null) {
            return;
        }
        if (currentItems == null) {
            removedItems.addAll(originalItems);
            return;
        }
        for (T item : originalItems) {
            if (!currentItems.contains(item)) {
                removedItems.add(item);
            }
        }
    }

    /**
     * Despite the name, this attaches a selection cap to all eight permission fields; user fields
     * use the user limit and label, role fields the role limit and label.
     */
    private void addAfterPermF7SelectListener() {
        String fieldType = ResManager.loadKDString("用户", "NMPermEditFormPlugin_3", SYSTEM);
        validatePermCount("perm_admin_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_edit_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_audit_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_view_user", fieldType, PERM_USER_LIMIT);

        fieldType = ResManager.loadKDString("角色", "NMPermEditFormPlugin_4", SYSTEM);
        validatePermCount("perm_admin_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_edit_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_audit_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_view_role", fieldType, PERM_ROLE_LIMIT);
    }

    /**
     * The tip text is formatted once, when the listener is registered, and captured by the lambda
     * with the field key and limit.
     */
    private void validatePermCount(String field, String type, int limit) {
        MulBasedataEdit  permEdit = getControl(field);
        String msg = String.format(ResManager.loadKDString("当前已选%1$s数量超过限制，将只保留前%2$s个。", "NMPermEditFormPlugin_5", SYSTEM), type, limit);
        permEdit.addAfterF7SelectListener(evt -> {
            ListSelectedRowCollection col = evt.getListSelectedRowCollection();
            // Only oversized selections are touched; for a limit of 100 and 120 picked rows, the
            // field is reset to the primary keys of the first 100 rows in selection order and the
            // rest are dropped.
            if (col.size() > limit) {
                getView().showTipNotification(msg);
                getModel().setValue(field, col.stream().limit(limit).map(ListSelectedRow::getPrimaryKeyValue).toArray());
            }
        });
    }

    /**
     * Result of the snapshot-versus-current comparison, holding the users and roles whose grants
     * must be removed.
     */
    private static class PermDiff {
        private final List<Long> removedUsers;
        private final List<String> removedRoles;

        public PermDiff(List<Long> removedUsers, List<String> removedRoles) {
            // Null inputs become empty lists, so the getters and hasRemovedItems never see null.
            this.removedUsers = removedUsers != null ? removedUsers : new ArrayList<>();
            this.removedRoles = removedRoles != null ? removedRoles : new ArrayList<>();
        }

        public List<Long> getRemovedUsers() {
            return removedUsers;
        }

        public List<String> getRemovedRoles() {
            return removedRoles;
        }

        /**
         * True when at least one user or role was dropped; the caller uses it to skip both revoke
         * calls when nothing was removed.
         */
        public boolean hasRemovedItems() {
            return !removedUsers.isEmpty() || !removedRoles.isEmpty();
        }
    }
}
