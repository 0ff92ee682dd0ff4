/*
 * Open API endpoints that maintain the entries of one noun library chosen by repoId: uploading a
 * file or text as entries, deleting entries, and listing or creating their groups. Each endpoint
 * validates its parameters with a check overload, then builds an NMManager for the repoId to
 * resolve the library's entity and group entity numbers. It then runs a permission check on that
 * entity before touching data. getOrCreateGroup is shared, so naming a group number that does not
 * exist yet creates that group.
 */
package kd.ai.nm.openapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nm.utils.NMManager;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.Nullable;

/**
 * 名词库实例接口
 */
@ApiController(value = "ainmins", desc = "名词库实例")
public class AINMInstanceAPIService {
    /**
     * Passed as the system type argument to every ResManager.loadKDString call below.
     */
    private static final String SYSTEM_TYPE = "ai-km";
    private static final Log logger = LogFactory.getLog(AINMInstanceAPIService.class);

    /**
     * The three permission checks all ask PermissionServiceHelper about the current request user,
     * the gai app and the given entity number. They differ only in the permission item id and the
     * message. A refusal throws KDBizException with code 109, and most endpoints return that code
     * as is.
     */
    private void checkViewPermission(String entityNumber) {
        // 验证权限
        boolean hasViewRight = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                "gai",
                entityNumber,
                "47150e89000000ac");// 查看：47150e89000000ac
        if(!hasViewRight) {
            throw new KDBizException(new ErrorCode("109",
                    ResManager.loadKDString("没有该名词库的【查询】权限。",
                            "AINMInstanceAPIService_1", SYSTEM_TYPE, new Object[0])));
        }
    }

    /**
     * Called by uploadFile, newGroup and newKnowledge with the noun entity number, never the group
     * entity number, even when only a group is being created.
     */
    private void checkNewPermission(String entityNumber) {
        // 验证权限
        boolean hasCreateRight = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                "gai",
                entityNumber,
                "47156aff000000ac");// 新增：47156aff000000ac
        if(!hasCreateRight) {
            throw new KDBizException(new ErrorCode("109",
                    ResManager.loadKDString("没有该名词库的查询权限，不能上传文件。",
                            "AINMInstanceAPIService_2", SYSTEM_TYPE, new Object[0])));
        }
    }

    /**
     * Guards delete. It runs after NMManager resolves the entity number and before any record is
     * loaded.
     */
    private void checkDeletePermission(String entityNumber) {
        // 验证权限
        boolean hasDeleteRight = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                "gai",
                entityNumber,
                "4715e1f1000000ac");// 删除：4715e1f1000000ac
        if(!hasDeleteRight) {
            throw new KDBizException(new ErrorCode("109",
                    ResManager.loadKDString("没有该名词库的【删除】权限。",
                            "AINMInstanceAPIService_3", SYSTEM_TYPE, new Object[0])));
        }
    }

    /**
     * 上传文件
     *
     * @param repoId 名词库ID
     * @param file   文件
     * @return 名词创建完成的ID
     */
    @ApiPostMapping("ainmins/uploadfile")
    public CustomApiResult<List<Object>> uploadFile(
            @ApiParam(value = "名词库ID", required = true) Long repoId,
            @ApiParam(value = "分组编码", required = true) String groupNumber,
            @ApiParam("文件") OpenApiFile file) {
        try {
            // Returns a ready fail result with code 101 when repoId is null or groupNumber is null
            // or empty; a null return means the parameters passed.
            CustomApiResult<List<Object>> fail = check(repoId, groupNumber);
            if (fail != null) return fail;

            // save
            NMManager nmManager = new NMManager(repoId);
            // Rights are checked against the entity this repoId resolves to, so a user can hold
            // rights on one library and not on another.
            checkNewPermission(nmManager.getNMEntityNumber());
            // With null visibility, a missing group is created as public with no tags, and an
            // existing group with this number is reused unchanged. The group is resolved before
            // the duplicate check, so a rejected duplicate upload can still leave a newly created
            // group behind.
            Long groupId = getOrCreateGroup(nmManager, groupNumber, null, null, null, null, null);
            // Throws code 103 when this group already holds an entry with the same name and
            // content hash.
            checkFileExists(groupId, file, nmManager.getNMEntityNumber());
            // The file name and raw bytes go to NMManager.save, and the ids it returns are the
            // response payload.
            List<Object> ids = nmManager.save(groupId, file.getFileName(), file.getFileData());
            return CustomApiResult.success(ids);
        } catch (KDBizException ex) {
            logger.error(ex);
            // A KDBizException keeps its own error code, so callers see 109 for a permission
            // refusal and 103 for a duplicate. Any other exception, such as one from a null file,
            // becomes 101.
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    private void checkFileExists(Long groupId, OpenApiFile file, String entityNumber) {
        // The SHA-256 hex digest of the file bytes is compared with the stored filehash, so a
        // duplicate needs the same name, the same bytes and the same group. The same bytes under
        // another name, or the same name in another group, are accepted.
        String hash = DigestUtils.sha256Hex(file.getFileData());
        boolean exists = QueryServiceHelper.exists(entityNumber,
                new QFilter[]{
                        new QFilter("name", "=", file.getFileName()),
                        new QFilter("filehash", "=", hash),
                        new QFilter("group.id", "=", groupId)});
        if (exists) {
            String msg = String.format(ResManager.loadKDString("[%s]与内容已存在，请勿重复上传。",
                    "AINMInstanceAPIService_4", SYSTEM_TYPE, new Object[0]), file.getFileName());
            throw new KDBizException(new ErrorCode("103", msg));
        }
    }

    private Long getOrCreateGroup(NMManager nmManager, String groupNumber,
                                String visibleRange,
                                List<Long> visibleOrgIds,
                                List<Long> visibleUserIds,
                                List<String> visibleRoles,
                                Integer effect) {
        // The group entity is found by id through the manager. Its number then serves both the
        // metadata type used to build a new object and the cached lookup.
        String groupEntityNumber = MetadataDao.getNumberById(nmManager.getKMGroupEntityId());
        MainEntityType groupEntityType = EntityMetadataCache.getDataEntityType(groupEntityNumber);
        // 检查分组是否存在
        Map<Object, DynamicObject> data = BusinessDataReader
                .loadFromCache(groupEntityNumber,
                        new QFilter[]{new QFilter("number", "=", groupNumber)});
        // Groups are matched only by number. If several rows share that number, whichever one the
        // map iterator yields first is returned, and the visibility arguments are ignored.
        if (!data.isEmpty()) {
            return data.values().iterator().next().getLong("id");
        }

        // 创建新分组
        DynamicObject groupData = new DynamicObject(groupEntityType);
        // The id is generated up front so it can be returned without reading the saved object
        // back.
        Long id = ID.genLongId();
        groupData.set("id", id);
        groupData.set("number", groupNumber);
        // The group number doubles as name and long number. The group is saved already enabled and
        // audited at level 0, owned by the current request org.
        groupData.set("name", groupNumber);
        groupData.set("longnumber", groupNumber);
        groupData.set("enable", "1"); // 1, 启用
        groupData.set("status", "C"); // C, 已审核
        groupData.set("level", 0); // 第0级
        groupData.set("createorg_id", RequestContext.get().getOrgId());
        // A blank visibleRange falls back to public. Tags and effective logic are written only for
        // condition, so a public group stores none of them even if lists were passed.
        groupData.set("visiblerange", StringUtils.isNotBlank(visibleRange) ? visibleRange : "public");
        if ("condition".equals(visibleRange)) {
            if (null != visibleOrgIds && !visibleOrgIds.isEmpty()) {
                // Ids are joined without spaces, so orgs 10 and 20 become the string 10,20; a null
                // or empty list leaves the tag unset.
                groupData.set("visibleorg_tag", visibleOrgIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
            if (null != visibleUserIds && !visibleUserIds.isEmpty()) {
                groupData.set("visibleuser_tag", visibleUserIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
            if (null != visibleRoles && !visibleRoles.isEmpty()) {
                groupData.set("visiblerole_tag", String.join(",", visibleRoles));
            }
            groupData.set("effectivelogic", effect); // 生效逻辑
        }

        // The group is saved with a single-element array, and the generated id is returned without
        // using what save returns.
        SaveServiceHelper.save(groupEntityType, new Object[]{groupData});
        return id;
    }

    /**
     * A null return means the parameters are valid. The generic type lets each endpoint return the
     * fail result as its own CustomApiResult type.
     */
    @Nullable
    private static <T> CustomApiResult<T> check(Long repoId, String groupNumber) {
        if (repoId == null) return CustomApiResult.fail("101", "repoId can't be null");
        if (groupNumber == null || groupNumber.isEmpty()) return CustomApiResult.fail("101", "groupId can't be null");
        return null;
    }

    @Nullable
    private static <T> CustomApiResult<T> check(Long repoId, String groupNumber, String content) {
        if (repoId == null) return CustomApiResult.fail("101", "repoId can't be null");
        if (groupNumber == null || groupNumber.isEmpty()) return CustomApiResult.fail("101", "groupId can't be null");
        // Content is rejected even when it is only whitespace, while the group number here is
        // checked only for null or empty.
        if (StringUtils.isBlank(content)) return CustomApiResult.fail("101", "content can't be null");
        return null;
    }

    @Nullable
    private static <T> CustomApiResult<T> check(Long repoId, String groupNumber, String visibleRange, Integer effect) {
        if (repoId == null) return CustomApiResult.fail("101", "repoId can't be null");
        if (StringUtils.isBlank(groupNumber)) return CustomApiResult.fail("101", "groupId can't be null");

        // A blank visibleRange or public passes without looking at effect. Condition requires
        // effect 1 (all conditions) or 2 (any condition), and any other range value fails with
        // 101.
        if (!StringUtils.isBlank(visibleRange)) {
            if (!"public".equals(visibleRange)) {
                if (!"condition".equals(visibleRange)) {
                    return CustomApiResult.fail("101", "invalid visible, the value must be either public or condition");
                } else {
                    if (!effect.equals(1) && !effect.equals(2)) {
                        return CustomApiResult.fail("101", "invalid effect, the value must be either 1 or 2");
                    }
                }
            }
        }

        return null;
    }

    /**
     * 删除名词
     *
     * @param repoId 名词库ID
     * @param ids    待删除的名词id
     * @return 删除的名词数量
     */
    @ApiPostMapping("ainmins/delete")
    public CustomApiResult<Integer> delete(
            @ApiParam(value = "名词库ID", required = true) Long repoId,
            @ApiParam(value = "分组编码", required = true) String groupNumber,
            @ApiParam(value = "待删除的ID", required = true) List<Long> ids) {
        // check param
        CustomApiResult<Integer> fail = check(repoId, groupNumber);
        // This validation sits outside the try, so it returns directly; ids itself is not checked
        // here.
        if (fail != null) return fail;

        // delete
        try {
            NMManager nmManager = new NMManager(repoId);
            checkDeletePermission(nmManager.getNMEntityNumber());
            DynamicObject[] datas = BusinessDataReader.load(ids.toArray(), nmManager.getNMEntityType(), true);
            // Every loaded record must belong to groupNumber. A single mismatch rejects the whole
            // request with 105 before anything is unaudited or deleted.
            for (DynamicObject d : datas) {
                DynamicObject group = d.getDynamicObject("group");
                if (!group.getString("number").equals(groupNumber)) return CustomApiResult.fail("105", "invalid ids.");
            }
            // This is checked after the group loop, so when nothing is loaded the request returns
            // success with a count of 0.
            if (datas.length == 0) return CustomApiResult.success(0);
            Object[] deleteIds = new Object[datas.length];
            List<Object> auditIds = new ArrayList<>(16);
            int i = 0;
            for (DynamicObject d : datas) {
                deleteIds[i++] = d.getLong("id");
                // Records in status C are unaudited before the delete. For example, ids 1, 2 and 3
                // with 1 and 3 audited unaudits [1, 3], then deletes [1, 2, 3] and returns 3.
                if (d.getString("status").equals("C")) {
                    auditIds.add(d.getLong("id"));
                }
            }
            // A result preset to success lets the delete run when nothing needs unauditing.
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(true);
            if (!auditIds.isEmpty()) {
                operationResult = OperationServiceHelper.executeOperate("unaudit", nmManager.getNMEntityNumber(), auditIds.toArray(), OperateOption.create());
            }
            // If unaudit fails, the delete is skipped and the messages below come from the unaudit
            // result; otherwise they come from the delete result.
            if (operationResult.isSuccess()) {
                OperateOption operateOption = OperateOption.create();
                operationResult = OperationServiceHelper.executeOperate("delete", nmManager.getNMEntityNumber(), deleteIds, operateOption);
                if (operationResult.isSuccess()) {
                    return CustomApiResult.success(deleteIds.length);
                }
            }
            // All error and validation messages are joined with newline separators and returned
            // under code 101.
            StringBuilder errMsg = new StringBuilder(16);
            for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
                errMsg.append(operateInfo.getMessage()).append('\n');
            }
            return CustomApiResult.fail("101", errMsg.toString());
        } catch (KDBizException ex) {
            // A KDBizException keeps its code here but, unlike other exceptions, is not logged.
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    @ApiPostMapping("ainmins/getgroupentitynumber")
    public CustomApiResult<String> getGroupentityNumber(
            @ApiParam(value = "名词库ID", required = true) Long repoId) {
        if (repoId == null) return CustomApiResult.fail("101", "repoId can't be null");
        try {
            // View rights are checked on the group entity rather than the noun entity, and on
            // success that group entity number is returned.
            NMManager nmManager = new NMManager(repoId);
            String groupEntityNumber = nmManager.getNMGroupEntityNumber();
            checkViewPermission(groupEntityNumber);
            return CustomApiResult.success(groupEntityNumber);
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * 获取名词分组
     *
     * @param repoId 名词库ID
     * @return 所有分组
     */
    @ApiPostMapping("ainmins/getgroups")
    public CustomApiResult<List<String>> getGroups(
            @ApiParam(value = "名词库ID", required = true) Long repoId) {
        if (repoId == null) return CustomApiResult.fail("101", "repoId can't be null");
        try {
            NMManager nmManager = new NMManager(repoId);
            String groupEntityNumber = nmManager.getNMGroupEntityNumber();
            checkViewPermission(groupEntityNumber);
            // Only groups that are audited (status C) and enabled are listed, read through the
            // cache. Only their numbers are returned, in the map's iteration order.
            Map<Object, DynamicObject> result = BusinessDataReader
                    .loadFromCache(groupEntityNumber,
                            new QFilter[]{
                                    new QFilter("status", "=", "C"), // 已审核
                                    new QFilter("enable", "=", "1")}); // 已启用
            List<String> numbers = result.values().stream()
                    .map(d -> d.getString("number")).collect(Collectors.toList());
            return CustomApiResult.success(numbers);
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * 新建分组
     */
    @ApiPostMapping("ainmins/newgroup")
    public CustomApiResult<Long> newGroup(
            @ApiParam(value = "知识库ID", required = true) Long repoId,
            @ApiParam(value = "分组编码", required = true) String groupNumber,
            @ApiParam(value = "可见范围，public：公开， condition：条件", required = true) String visibleRange,
            @ApiParam(value = "可见组织，可见范围为public时可传入空集合", required = true) List<Long> visibleOrgIds,
            @ApiParam(value = "可见用户，可见范围为public时可传入空集合", required = true) List<Long> visibleUserIds,
            @ApiParam(value = "可见角色，可见范围为public时可传入空集合", required = true) List<String> visibleRoles,
            @ApiParam(value = "生效逻辑，满足所有条件是1，满足任意条件是2 ", required = true) Integer effect) {
        // check param
        CustomApiResult<Long> fail = check(repoId, groupNumber, visibleRange, effect);
        // Nothing after the check is wrapped in a try, so a permission refusal or save error
        // propagates as an exception instead of a fail result.
        if (fail != null) return fail;
        NMManager nmManager = new NMManager(repoId);
        checkNewPermission(nmManager.getNMEntityNumber());
        // If the number already exists, the existing id is returned and the given visibility
        // settings are not applied.
        Long id = getOrCreateGroup(nmManager, groupNumber, visibleRange, visibleOrgIds, visibleUserIds, visibleRoles, effect);
        return CustomApiResult.success(id);
    }

    /**
     * 新建文本
     */
    @ApiPostMapping("ainmins/newnoun")
    public CustomApiResult<List<Object>> newKnowledge(
            @ApiParam(value = "知识库ID", required = true) Long repoId,
            @ApiParam(value = "分组编码", required = true) String groupNumber,
            @ApiParam(value = "知识内容", required = true) String content) {
        // check param
        CustomApiResult<List<Object>> fail = check(repoId, groupNumber, content);
        // No try here either, so later failures propagate to the caller.
        if (fail != null) return fail;
        NMManager nmManager = new NMManager(repoId);
        checkNewPermission(nmManager.getNMEntityNumber());
        // A missing group is created as public with no tags.
        Long groupId = getOrCreateGroup(nmManager, groupNumber, null, null, null, null, null);

        // save
        Long knlId = ID.genLongId();
        List<Object> ids = nmManager.save(knlId, groupId, "", content);
        return CustomApiResult.success(ids);
    }
}
