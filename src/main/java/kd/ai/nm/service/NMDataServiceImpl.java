/*
 * Answers the data lookups with platform ORM queries and entity metadata, keeping no mutable state
 * between calls. getNMGroupFilter builds a create-org filter over an org and its superiors.
 * isKnlExsit resolves entity numbers through NMManageUtils and widens a group to its whole subtree
 * via getAllSubGroupIds, which matches descendants by long-number prefix with the delimiter from
 * getLongNumberDLM. getAccessibleGroupIds loads every group and keeps those that are public or
 * whose user, org and role lists match the current user under AND or OR logic.
 */
package kd.ai.nm.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.nm.utils.NMManageUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;

public class NMDataServiceImpl implements NMDataService {
    private static final Log log = LogFactory.getLog(NMDataServiceImpl.class);
    private static final String SYSTEM="ai-km";
    private static final String ENTITY_NM_MANAGER = "aikm_nounknl_manager";
    private static final String PROP_CREATEORG_ID = "createorg.id";
    /**
     * Org view number used whenever the caller passes a null or blank view number.
     */
    private static final String DEFAULT_ORG_VIEW_NUMBER = "15";
    private static final String PROP_GROUP_ID = "group.id";
    private static final String PROP_ID = "id";

    public NMDataServiceImpl() {
    }

    @Override
    public QFilter getNMGroupFilter(String viewNumber, Long orgId) {
         //默认组织视图
        if (StringUtils.isBlank(viewNumber)) {
            viewNumber = DEFAULT_ORG_VIEW_NUMBER;
        }

        //获取上级组织
        List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId);

        // With no superiors, the filter matches only records whose create org is orgId itself.
        if (CollectionUtils.isEmpty(superiorOrgs)) {
            return new QFilter(PROP_CREATEORG_ID, QCP.equals, orgId);
        }
        // The org is appended to its superiors so its own records match too; for superiors [1, 2]
        // and orgId 5 the filter is createorg.id in [1, 2, 5].
        superiorOrgs.add(orgId);
        return new QFilter(PROP_CREATEORG_ID, QCP.in, superiorOrgs);
    }

    @Override
    public boolean isKnlExsit(String nmNumber, Long groupId) {
        QFilter groupFilter;
        // A group id of 0 means no group restriction; groupId must not be null, because comparing
        // it with 0 unboxes it and would throw NullPointerException.
        if (groupId == 0) {
            groupFilter = null;
        } else {
            String groupEntityNumber = NMManageUtils.getNMGroupEntityNumber(nmNumber);
            // A blank group entity number, returned when no manager has this number, gives false.
            if (StringUtils.isBlank(groupEntityNumber)) {
                return false;
            }
            // The group and all its descendants are included, so a record filed under any subgroup
            // counts as existing under groupId; an unknown group yields an empty id list.
            List<Long> allGroupIds = getAllSubGroupIds(groupEntityNumber, groupId);
            groupFilter = new QFilter(PROP_GROUP_ID, QCP.in, allGroupIds);
        }

        String nmEntityNumber = NMManageUtils.getNMEntityNumber(nmNumber);
        // A blank entity number, returned when no manager has this number, short-circuits to false
        // before any existence query runs.
        return StringUtils.isNotBlank(nmEntityNumber) && QueryServiceHelper.exists(nmEntityNumber, new QFilter[]{groupFilter});
    }

    @Override
    public DynamicObject getManagerByNMEntityNumber(String nmEntityNumber) {
        // The manager row stores the entity's metadata id rather than its number, so the number is
        // translated to the id before filtering.
        String nmEntityId = MetadataDao.getIdByNumber(nmEntityNumber, MetaCategory.Entity);

        return BusinessDataServiceHelper.loadSingle(
                ENTITY_NM_MANAGER,
                new QFilter[]{new QFilter("nounentityid", QCP.equals, nmEntityId)});
    }

    @Override
    public DynamicObject getManagerByGroupEntityNumber(String groupEntityNumber) {
        // Same translation as above, but matched against the group entity id column of the manager
        // record.
        String groupEntityId = MetadataDao.getIdByNumber(groupEntityNumber, MetaCategory.Entity);
        return BusinessDataServiceHelper.loadSingle(
                ENTITY_NM_MANAGER,
                new QFilter[]{new QFilter("kmgroupentityid", QCP.equals, groupEntityId)});
    }

    @Override
    public List<Long> getAllSubGroupIds(String groupEntityNumber, Long groupId) {
        // Only longnumber is needed to find descendants; if the group row is missing, an empty
        // list is returned rather than one holding groupId.
        DynamicObject queryGroup = QueryServiceHelper.queryOne(groupEntityNumber, "longnumber", new QFilter[]{new QFilter(PROP_ID, QCP.equals, groupId)});
        if (null == queryGroup) {
            return new ArrayList<>(0);
        }

        String longNumber = queryGroup.getString("longnumber");
        String longNumberDLM = getLongNumberDLM(groupEntityNumber);
        // For longnumber "001" and delimiter "." the pattern is "001.%", matching "001.002" and
        // "001.002.003" but not "0010" or "001" itself.
        QFilter filter = new QFilter("longnumber", QCP.like, longNumber + longNumberDLM + "%");
        DynamicObjectCollection subGroups = QueryServiceHelper.query(groupEntityNumber, PROP_ID, new QFilter[]{filter});
        List<Long> result = new ArrayList<>(subGroups.size() + 1);
        // The group itself is added first because the prefix pattern above never matches the
        // group's own longnumber.
        result.add(groupId);
        if (!subGroups.isEmpty()) {
            result.addAll(subGroups.stream().map(g -> g.getLong(PROP_ID)).collect(Collectors.toList()));
        }
        return result;
    }

    @Override
    public List<Long> getAccessibleGroupIds( String groupEntityNumber) {
        // Visibility is judged against the user in the current request, using the orgs the user
        // has joined and the user's role ids.
        long userId = RequestContext.get().getCurrUserId();
        List<Long> userOrgIds = UserServiceHelper.getOrgsUserJoin(userId);
        Set<String> userRoleIds = PermissionServiceHelper.getRolesByUser(userId);
        log.info(String.format("current user: id:%1s,userOrgIds:%2s,userRoleIds:%2s", userId,userOrgIds,userRoleIds));

        // 加载所有的组数据
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(groupEntityNumber, "visiblerole_tag, visibleorg_tag, visibleuser_tag, effectivelogic, visiblerange", null);

        // 创建一个只包含 GroupId 的列表
        List<Long> accessibleGroupIds = new ArrayList<>();

        for (DynamicObject group : dynamicObjects) {
            Long groupId = group.getLong(PROP_ID);
            String visibleRange = group.getString("visiblerange");
            //公共知识
            if("public".equals(visibleRange)){
                accessibleGroupIds.add(groupId);
            }else{
                String visibleRoles = group.getString("visiblerole_tag");
                String visibleOrgs = group.getString("visibleorg_tag");
                String visibleUsers = group.getString("visibleuser_tag");
                String effectiveLogic = group.getString("effectivelogic");
                log.info(String.format("visible: visibleRoles:%1s,visibleOrgs:%2s,visibleUsers:%2s", visibleRoles,visibleOrgs,visibleUsers));
                // 检查组是否有可见用户和可见规则
                if ((visibleRoles == null || visibleRoles.isEmpty()) &&
                        (visibleOrgs == null || visibleOrgs.isEmpty()) &&
                        (visibleUsers == null || visibleUsers.isEmpty())) {
                    continue; // 跳过没有可见配置的组
                }

                boolean userMatch = false;
                boolean orgMatch = false;
                boolean roleMatch = false;

                if (visibleUsers != null && !visibleUsers.isEmpty()) {
                    // Lists are comma-separated ids; each entry is trimmed and entries that are
                    // not numbers are ignored, so "12, x,34" checks 12 and 34.
                    for (String userIdStr : visibleUsers.split(",")) {
                        try {
                            long longId = Long.parseLong(userIdStr.trim());
                            if (longId == userId) {
                                userMatch = true;
                                break;
                            }
                        } catch (NumberFormatException e) {
                            // 忽略无效的数字
                        }
                    }
                }

                if (visibleOrgs != null && !visibleOrgs.isEmpty()) {
                    String[] orgIdArray = visibleOrgs.split(",");
                    for (String orgIdStr : orgIdArray) {
                        try {
                            Long orgId = Long.parseLong(orgIdStr.trim());
                            // Only the exact org ids the user has joined are compared; an org
                            // listed on the group does not cover its child orgs here.
                            if (userOrgIds.contains(orgId)) {
                                orgMatch = true;
                                break;
                            }
                        } catch (NumberFormatException e) {
                            // 忽略无效的数字
                        }
                    }
                }

                if (visibleRoles != null && !visibleRoles.isEmpty()) {
                    String[] roleIdArray = visibleRoles.split(",");
                    for (String roleIdStr : roleIdArray) {
                        try {
                            // Role ids are compared as trimmed strings, with no numeric parsing.
                            if (userRoleIds.contains(roleIdStr.trim())) {
                                roleMatch = true;
                                break;
                            }
                        } catch (Exception e) {
                            // 忽略无效的ID格式
                        }
                    }
                }

                // 判断访问权限
                boolean hasAccess = false;

                // 如果逻辑关系为"与"(且)关系
                if ("1".equals(effectiveLogic)) {
                    hasAccess = true; // 初始设为true，然后依次检查每个条件

                    // 且：所有非空的条件都必须满足
                    if (visibleUsers != null && !visibleUsers.isEmpty() && !userMatch) {
                        hasAccess = false;
                    }

                    if (hasAccess && visibleOrgs != null && !visibleOrgs.isEmpty() && !orgMatch) {
                        hasAccess = false;
                    }

                    if (hasAccess && visibleRoles != null && !visibleRoles.isEmpty() && !roleMatch) {
                        hasAccess = false;
                    }
                } else { // "或"(或者)关系
                    // 检查是否有任何一个条件满足
                    hasAccess = userMatch || orgMatch || roleMatch;
                }

                if (hasAccess) {
                    accessibleGroupIds.add(groupId);
                }
            }
        }

        log.info(String.format("accessibleGroupIds: %1s,", accessibleGroupIds));
        // A sentinel -1 is returned instead of an empty list, so callers always receive at least
        // one id and must not read emptiness as "no access".
        if(accessibleGroupIds.isEmpty()){
            accessibleGroupIds.add(-1L);
        }
        return accessibleGroupIds;
    }
    /**
     * Uses the delimiter declared on the entity's "parent" property, casting it to
     * ParentBasedataProp, and falls back to "." for entities without that property.
     */
    private String getLongNumberDLM(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (entityType.getProperties().containsKey("parent")) {
            ParentBasedataProp parentProp = (ParentBasedataProp) entityType.getProperty("parent");
            return parentProp.getLongNumberDLM();
        }
        return ".";
    }
}
