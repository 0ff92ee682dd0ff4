/*
 * Handles the deleteentity toolbar button on the knowledge-base manager list. For each selected
 * manager record it removes the knowledge-management config rows, revokes the user and role
 * permissions stored on the record, and then deletes the form metadata the record points to. The
 * selected primary keys are loaded as aikm_knl_manager objects. Each object's kmentityid,
 * kmqaentityid and kmgroupentityid values are passed to three private helpers, always in that
 * order. Permission holders are read from comma-separated tag fields by two small parsers, one for
 * user ids and one for role values.
 */
package kd.ai.km.management.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.km.base.KMDesignerData;
import kd.ai.km.management.model.PermAssign;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用知识库管理扩展插件
 *
 */
public class KMManagerExtListPlugin extends AbstractListPlugin {


    private static final Logger log = LoggerFactory.getLogger(KMManagerExtListPlugin.class);
    /**
     * Entity key whose metadata type is used to load the selected list rows as full data objects.
     */
    private static final String MANAGER_ENTITY = "aikm_knl_manager";

    /**
     * Reacts only to the deleteentity item. With no selected rows, or when none of the keys load,
     * nothing is deleted and no notification appears.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        // 删除实体按钮
        if ("deleteentity".equals(evt.getItemKey())) {
            // 获取当前列表选中行数据
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // 当前选中数据Id
            if (selectedRows.size() > 0) {
                // Collects the primary key of every selected row, in selection order, as the id
                // array for the bulk load.
                Object[] pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                // 通用知识库管理实体类型
                MainEntityType managerType = EntityMetadataCache.getDataEntityType(MANAGER_ENTITY);
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkIds, managerType);
                // An empty load result skips both the loop and the success message.
                if (dynamicObjects.length > 0) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        // 知识库实体、问答实体、分组实体
                        Object kmentityid = dynamicObject.get("kmentityid");
                        Object kmqaentityid = dynamicObject.get("kmqaentityid");
                        Object kmgroupentityid = dynamicObject.get("kmgroupentityid");
                        // Config and permission cleanup run before metadata deletion, because both
                        // resolve entity numbers from these ids through MetadataDao.getNumberById.
                        // Deleting the forms first would leave nothing to resolve.
                        this.deleteKMConfig(kmentityid, kmqaentityid);
                        this.unAssignPerm(dynamicObject, kmentityid, kmqaentityid);
                        this.deleteFormMetadata(kmentityid, kmqaentityid, kmgroupentityid);
                    }
                    // Shown once, after every record is processed. An exception from any helper
                    // leaves the loop, so this message never appears in that case.
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除实体成功", "KMManagerExtListPlugin_0", "ai-km", new Object[0]));
                }
            }
        }
    }


    /**
     * 删除表单元数据
     */
    private void deleteFormMetadata(Object kmentityid, Object kmqaentityid, Object kmgroupentityid) {
        // Each id is turned into a string and handed to KMDesignerData. The Q&A form is removed
        // first, then the knowledge form, then the group form.
        KMDesignerData.deleteFormMetadataIfNotNull(kmqaentityid.toString());
        KMDesignerData.deleteFormMetadataIfNotNull(kmentityid.toString());
        KMDesignerData.deleteFormMetadataIfNotNull(kmgroupentityid.toString());
    }

    /**
     * 删除知识管理配置
     */
    private void deleteKMConfig(Object kmentityid, Object kmqaentityid) {
        // bos_knl_kmconfig rows are keyed by form number (kmformid), so each metadata id is mapped
        // to its number before filtering.
        String kmEntityNum = MetadataDao.getNumberById(kmentityid.toString());
        String kmqaEntityNum = MetadataDao.getNumberById(kmqaentityid.toString());
        // 删除BOS配置
        DeleteServiceHelper.delete("bos_knl_kmconfig", new QFilter("kmformid", "=", kmEntityNum).toArray());
        // Two separate deletes, one for the knowledge form's number and one for the Q&A form's
        // number.
        DeleteServiceHelper.delete("bos_knl_kmconfig", new QFilter("kmformid", "=", kmqaEntityNum).toArray());
    }

    /**
     * 取消分配权限
     */
    private void unAssignPerm(DynamicObject dynamicObject, Object kmentityid, Object kmqaentityid) {
        // Four user tag fields and four role tag fields are read. Each yields a list of ids or
        // role values.
        List<Long> adminuser = this.getUserPermissions(dynamicObject, "adminuser_tag");
        List<Long> edituser = this.getUserPermissions(dynamicObject, "edituser_tag");
        List<Long> audituser = this.getUserPermissions(dynamicObject, "audituser_tag");
        List<Long> viewuser = this.getUserPermissions(dynamicObject, "viewuser_tag");
        List<String> adminrole = this.getRolePermissions(dynamicObject, "adminrole_tag");
        List<String> editrole = this.getRolePermissions(dynamicObject, "editrole_tag");
        List<String> auditrole = this.getRolePermissions(dynamicObject, "auditrole_tag");
        List<String> viewrole = this.getRolePermissions(dynamicObject, "viewrole_tag");
        String kmEntityNum = MetadataDao.getNumberById(kmentityid.toString());
        String kmqaEntityNum = MetadataDao.getNumberById(kmqaentityid.toString());
        // Both entity numbers go into one list, so each unassign call below revokes access on the
        // knowledge form and the Q&A form together.
        List<String> entityNumbers = Arrays.asList(kmEntityNum, kmqaEntityNum);

        // 取消权限分配
        // 管理员用户
        PermAssign.unAssignUser(entityNumbers, adminuser);
        // 编辑用户
        PermAssign.unAssignUser(entityNumbers, edituser);
        // 审核用户
        PermAssign.unAssignUser(entityNumbers, audituser);
        // 查看用户
        PermAssign.unAssignUser(entityNumbers, viewuser);
        // 管理员角色
        PermAssign.unAssignRole(entityNumbers, adminrole);
        // 编辑角色
        PermAssign.unAssignRole(entityNumbers, editrole);
        // 审核角色
        PermAssign.unAssignRole(entityNumbers, auditrole);
        // 查看角色
        PermAssign.unAssignRole(entityNumbers, viewrole);
    }

    /**
     * 获取权限用户
     */
    private List<Long> getUserPermissions(DynamicObject managerData, String sourceField) {
        // The tag field holds a comma-separated string. A null or blank value falls through to the
        // empty list.
        Object fieldValue = managerData.get(sourceField);
        if (fieldValue != null && !StringUtils.isBlank(fieldValue.toString())) {
            // String.split drops trailing empty pieces. For example, "1001,1002," gives two
            // entries, while "1001,,1002" gives three.
            String[] userIds = fieldValue.toString().split(",");
            // The array has one slot per split piece, so the result keeps each piece's position.
            Long[] convertedIds = new Long[userIds.length];

            for (int i = 0; i < userIds.length; i++) {
                try {
                    // 去除空白字符后进行转换
                    if (!userIds[i].trim().isEmpty()) {
                        // For example, " 1001 ,x,,1002" gives [1001, null, null, 1002]. "x" fails
                        // to parse and is logged, and the empty piece is skipped. Both slots stay
                        // null.
                        convertedIds[i] = Long.parseLong(userIds[i].trim());
                    }
                } catch (NumberFormatException e) {
                    // 异常处理：记录日志
                    log.warn("Failed to convert user ID: {}", userIds[i]);
                }
            }

            // The returned list has a fixed size and wraps the array. The empty case below returns
            // a growable ArrayList instead.
            return Arrays.asList(convertedIds);
        }

        // 处理空值或空字符串的情况，返回空列表
        return new ArrayList<>(1);
    }

    /**
     * 获取权限角色
     */
    private List<String> getRolePermissions(DynamicObject managerData, String sourceField) {
        // Same parsing shape as the user parser, but keeps the values as strings instead of
        // converting them to Long.
        Object fieldValue = managerData.get(sourceField);
        if (fieldValue != null && !StringUtils.isBlank(fieldValue.toString())) {
            // Every split piece is kept, so an inner empty piece becomes an empty string in the
            // result.
            String[] roleIds = fieldValue.toString().split(",");
            // 移除每个角色值两端的空白字符
            String[] trimmedRoles = new String[roleIds.length];
            for (int i = 0; i < roleIds.length; i++) {
                // For example, " r1 , r2" becomes ["r1", "r2"].
                trimmedRoles[i] = roleIds[i].trim();
            }
            // Fixed-size list backed by the trimmed array.
            return Arrays.asList(trimmedRoles);
        }
        // 处理空值或空字符串的情况，返回空列表
        return new ArrayList<>(1);
    }
}
