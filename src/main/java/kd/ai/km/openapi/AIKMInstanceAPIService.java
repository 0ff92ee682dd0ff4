/*
 * Serves open-API endpoints that read and write knowledge records in one group of a knowledge
 * repository. Each endpoint validates its arguments with a check overload, builds a KMManager for
 * the repository and checks a permission on its knowledge entity before reading or writing.
 * Uploads either save at once or go through a background path. In the background path, an entry
 * with status "A" is put into a UserFileCacheManager keyed by repository and group, the save runs
 * on a thread pool, and the entry is then removed or marked "E". getUploadFileStatus reads and
 * reconciles that cache. Groups are created on demand from their number, and failures are turned
 * into CustomApiResult codes.
 */
package kd.ai.km.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.km.utils.KMManager;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.Nullable;

@ApiController(value = "aikmins", desc = "通用知识实例")
public class AIKMInstanceAPIService {
    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String SYSTEM_TYPE = "ai-km";
    private static final Log logger = LogFactory.getLog(AIKMInstanceAPIService.class);

    /**
     * Returns the pending and failed upload entries for a repository group. It first reconciles
     * entries that have sat in status "A" past the timeout: each is marked "C" if its record now
     * exists, or "E" with a timeout message if not.
     */
    @ApiPostMapping("aikmins/getuploadfilestatus")
    public CustomApiResult<List<UserFileInfo>> getUploadFileStatus(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                         @ApiParam(value = "分组编码", required = true) String groupNumber) {
        try {
            // Runs before KMManager is built, so a null repoId or empty group number returns code
            // "101" without touching the repository.
            CustomApiResult<List<UserFileInfo>> fail = check(repoId, groupNumber);
            if (fail != null) {
                return fail;
            }
            // The key has the form repoId_groupNumber, for example repository 10 and group "g1"
            // give "10_g1". It must match the key built in uploadFileAsync and
            // removeUploadFileStatus, or this call sees none of the entries they wrote.
            UserFileCacheManager cacheManager = new UserFileCacheManager(repoId + "_" + groupNumber);
            List<UserFileInfo> cacheUserInfos = cacheManager.get();
            KMManager kmManager = new KMManager(repoId);
            // A denied permission throws KDBizException with code "109", which the catch below
            // returns unchanged.
            checkViewPermission(kmManager.getKMEntityNumber());
            // Timeout in minutes. The comparison below converts it to milliseconds: 20 × 60 × 1000
            // = 1,200,000.
            long timeOut = 20L;
            long now = System.currentTimeMillis();
            for (UserFileInfo cacheUserInfo : cacheUserInfos) {
                long diff = now - cacheUserInfo.getCreatedTime();
                // Only entries still in progress and at least 20 minutes old are reconciled. For
                // example, an entry created 25 minutes ago has diff 1,500,000 ≥ 1,200,000 and is
                // checked. Younger "A" entries and entries already in "E" are returned as they
                // are.
                if ("A".equals(cacheUserInfo.getStatus()) && diff >= (timeOut * 60L * 1000L)) {
                    // The cached file id is also the record id, because uploadFileAsync passes the
                    // same generated id to kmManager.save. A record with this id therefore means
                    // the background save went through.
                    boolean exists = QueryServiceHelper.exists(kmManager.getKMEntityNumber(), cacheUserInfo.getFileId());
                    if (exists) {
                        cacheUserInfo.setStatus("C");
                        // The entry is dropped from the cache here and from the returned list
                        // below, so a finished upload stops being reported.
                        cacheManager.remove(cacheUserInfo.getFileId());
                    } else {
                        cacheUserInfo.setStatus("E");
                        // The message template takes the timeout in minutes as its only argument.
                        cacheUserInfo.setErrorMsg(String.format(ResManager.loadKDString("已超时过%s分钟,请联系系统管理员。", "AIKMInstanceAPIService_0", SYSTEM_TYPE), timeOut));
                        // Writing "E" back to the cache means later calls skip this entry and
                        // never query for it again.
                        cacheManager.update(cacheUserInfo);
                    }
                }
            }
            // Removes the entries marked "C" in this pass from the response. The cache no longer
            // holds them.
            cacheUserInfos.removeIf(o -> o.getStatus().equals("C"));
            return CustomApiResult.success(cacheUserInfos);
        } catch (KDBizException ex) {
            logger.error(ex);
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * Deletes one status entry from the repository group's upload cache and returns the result of
     * cacheManager.remove as the string "true" or "false". Only the cache entry is affected, not
     * any saved knowledge record, yet the call still needs delete permission on the knowledge
     * entity.
     */
    @ApiPostMapping("aikmins/removeloadfilestatus")
    public CustomApiResult<String> removeUploadFileStatus(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                                             @ApiParam(value = "分组编码", required = true) String groupNumber,
                                                             @ApiParam(value = "文件Id", required = true) Long id) {
        try {
            CustomApiResult<String> fail = check(repoId, groupNumber);
            if (fail != null) {
                return fail;
            }
            KMManager kmManager = new KMManager(repoId);
            checkDeletePermission(kmManager.getKMEntityNumber());
            UserFileCacheManager cacheManager = new UserFileCacheManager(repoId + "_" + groupNumber);
            boolean result = cacheManager.remove(id);
            return CustomApiResult.success(String.valueOf(result));
        } catch (KDBizException ex) {
            logger.error(ex);
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * Starts an upload and returns its id at once, before any group creation, duplicate check or
     * save runs. The caller follows progress through getUploadFileStatus with the same repoId and
     * groupNumber.
     */
    @ApiPostMapping("aikmins/uploadfileasync")
    public CustomApiResult<Long> uploadFileAsync(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                                 @ApiParam(value = "分组编码", required = true) String groupNumber,
                                                 @ApiParam("文件") OpenApiFile file) {
        try {
            CustomApiResult<Long> fail = check(repoId, groupNumber);
            if (fail != null) {
                return fail;
            }
            KMManager kmManager = new KMManager(repoId);
            checkNewPermission(kmManager.getKMEntityNumber());

            // The id is generated up front because it serves both as the cache entry key and as
            // the id of the saved record. That shared id is what lets getUploadFileStatus match an
            // entry to its record.
            Long id = ID.genLongId();
            UserFileCacheManager cacheManager = new UserFileCacheManager(repoId + "_" + groupNumber);
            UserFileInfo cacheInfo = UserFileInfo.newCacheUserInfo();
            cacheInfo.setFileId(id);
            cacheInfo.setUserId(groupNumber);
            cacheInfo.setFileName(file.getFileName());
            // Size in bytes is taken from the length of the uploaded byte array.
            cacheInfo.setFileSize(file.getFileData().length);
            // Extension comes from the file name, so "a.pdf" gives "pdf" and a name without a dot
            // gives an empty string.
            cacheInfo.setFileType(FilenameUtils.getExtension(file.getFileName()));
            cacheInfo.setStatus("A");
            // The entry is stored before the task is scheduled. Otherwise a fast task could remove
            // or update the entry before it exists, leaving a stale "A" entry behind.
            cacheManager.put(cacheInfo);
            // The task name includes the id, and the task runs on a pool thread after this method
            // returns. Errors raised inside it, including a duplicate file, reach the caller only
            // through the cache entry.
            ThreadPools.executeOnce("upload-file-async-" + id, () -> {
                try {
                    // Upload paths pass no visibility settings, so a group created here gets the
                    // default public visible range.
                    Long groupId = getOrCreateGroup(kmManager, groupNumber, null, null,
                            null, null, null);
                    checkFileExists(groupId, file, kmManager.getKMEntityNumber());
                    kmManager.save(id, groupId, file.getFileName(), file.getFileData(), entity -> {
                    });
                    // After a successful save the entry is removed, so only unfinished or failed
                    // uploads stay listed.
                    cacheManager.remove(cacheInfo.getFileId());
                } catch (Exception ex) {
                    logger.error(ex);
                    cacheInfo.setStatus("E");
                    cacheInfo.setErrorMsg(ex.getMessage());
                    cacheManager.update(cacheInfo);
                }
            });
            return CustomApiResult.success(id);
        } catch (KDBizException ex) {
            logger.error(ex);
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * Checks whether the current user holds the given permission item on the entity under app
     * "gai". If not, it throws KDBizException with code "109". The three permission helpers differ
     * only in the permission item and the message.
     */
    private void checkViewPermission(String entityNumber) {
        boolean hasViewRight =
                PermissionServiceHelper.checkPermission(
                        RequestContext.get().getCurrUserId(),
                        "gai",
                        entityNumber,
                        "47150e89000000ac"
                );
        if (!hasViewRight) {
            throw new KDBizException(
                    new ErrorCode("109", ResManager.loadKDString("没有该知识库的【查询】权限。", "AIKMInstanceAPIService_1", SYSTEM_TYPE)),
                    new Object[0]
            );
        }
    }
    /**
     * Used by every creating path: both uploads, newGroup and newKnowledge. It throws code "109"
     * when the permission item is missing.
     */
    private void checkNewPermission(String entityNumber) {
        boolean hasCreateRight =
                PermissionServiceHelper.checkPermission(
                        RequestContext.get().getCurrUserId(),
                        "gai",
                        entityNumber,
                        "47156aff000000ac"
                );
        if (!hasCreateRight) {
            throw new KDBizException(
                    new ErrorCode("109", ResManager.loadKDString("没有该知识库的查询权限，不能上传文件。", "AIKMInstanceAPIService_2", SYSTEM_TYPE)),
                    new Object[0]
            );
        }
    }
    /**
     * Guards removeUploadFileStatus and delete, and throws code "109" when the current user lacks
     * the item.
     */
    private void checkDeletePermission(String entityNumber) {
        boolean hasDeleteRight =
                PermissionServiceHelper.checkPermission(
                        RequestContext.get().getCurrUserId(),
                        "gai",
                        entityNumber,
                        "4715e1f1000000ac"
                );
        if (!hasDeleteRight) {
            throw new KDBizException(
                    new ErrorCode("109", ResManager.loadKDString("没有该知识库的【删除】权限。", "AIKMInstanceAPIService_3", SYSTEM_TYPE)),
                    new Object[0]
            );
        }
    }

    /**
     * Uploads a file in the request thread: it validates, checks permission, resolves or creates
     * the group, rejects duplicates and saves. It returns the id produced by kmManager.save, or a
     * failure result.
     */
    @ApiPostMapping("aikmins/uploadfile")
    public CustomApiResult<Long> uploadFile(@ApiParam(value = "知识库ID", required = true) Long repoId,
                         @ApiParam(value = "分组编码", required = true) String groupNumber,
                         @ApiParam("文件") OpenApiFile file) {
        try {
            CustomApiResult<Long> fail = check(repoId, groupNumber);
            if (fail != null) {
                return fail;
            }
            KMManager kmManager = new KMManager(repoId);
            checkNewPermission(kmManager.getKMEntityNumber());
            Long groupId = getOrCreateGroup(kmManager, groupNumber, null, null,
                    null, null, null);
            // The duplicate check runs before the save, so a repeated file fails with code "103"
            // and nothing is written.
            checkFileExists(groupId, file, kmManager.getKMEntityNumber());

            Long id = kmManager.save(groupId, file.getFileName(), file.getFileData(), entity -> {
            });
            return CustomApiResult.success(id);
        } catch (KDBizException ex) {
            logger.error(ex);
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * A file counts as a duplicate only when a record in the same group has the same name and the
     * same SHA-256 of its bytes. Same content under another name, or the same name with other
     * content, passes. A duplicate raises KDBizException with code "103".
     */
    private void checkFileExists(Long groupId, OpenApiFile file, String entityNumber) {
        // Hex-encoded SHA-256 of the raw bytes, 64 characters long, compared with the stored
        // filehash field.
        String hash = DigestUtils.sha256Hex(file.getFileData());
        boolean exists = QueryServiceHelper.exists(entityNumber,new QFilter[]{
                new QFilter("name", "=", file.getFileName()),
                new QFilter("filehash", "=", hash),
                new QFilter("group.id", "=", groupId)
        });
        if (exists) {
            String msg = String.format(ResManager.loadKDString("[%s]与内容已存在，请勿重复上传。", "AIKMInstanceAPIService_4", SYSTEM_TYPE), file.getFileName());
            throw new KDBizException(
                    new ErrorCode("103",msg),
                    new Object[0]
            );
        }
    }
    /**
     * Returns the id of the group whose number equals groupNumber, creating and saving a new group
     * when none is found. The group entity comes from the repository's group entity id through
     * MetadataDao. The visibility arguments are only used when a group is created.
     */
    private Long getOrCreateGroup(KMManager kmManager, String groupNumber, String visibleRange, List<Long> visibleOrgIds,
            List<Long> visibleUserIds, List<String> visibleRoles, Integer effect){
        String groupEntityNumber = MetadataDao.getNumberById(kmManager.getKMGroupEntityId());
        MainEntityType groupEntityType = EntityMetadataCache.getDataEntityType(groupEntityNumber);
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(groupEntityNumber,new QFilter[]{
                new QFilter("number", "=", groupNumber)
        });
        // If more than one group has the number, the first value from the map's iteration is used.
        // An existing group is returned unchanged, whatever visibility arguments were passed.
        if (!data.isEmpty()) {
            return data.values().iterator().next().getLong("id");
        }
        // A new group uses the number as its name and long number. It is enabled, has status "C"
        // and level 0, and is owned by the current request's org.
        DynamicObject groupData = new DynamicObject(groupEntityType);
        Long id = ID.genLongId();
        groupData.set("id", id);
        groupData.set("number", groupNumber);
        groupData.set("name", groupNumber);
        groupData.set("longnumber", groupNumber);
        groupData.set("enable", "1");
        groupData.set("status", "C");
        groupData.set("level", 0);
        groupData.set("createorg_id", RequestContext.get().getOrgId());
        // A blank visibleRange defaults to "public", so callers that pass null always create
        // public groups.
        groupData.set("visiblerange", StringUtils.isNotBlank(visibleRange) ? visibleRange : "public");
        // Visibility tags are written only for "condition". Id lists are joined with commas, for
        // example [1, 2] becomes "1,2". A null or empty list leaves its field unset.
        if ("condition".equals(visibleRange)) {
            if (visibleOrgIds != null && !visibleOrgIds.isEmpty()) {
                groupData.set("visibleorg_tag", visibleOrgIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
            if (visibleUserIds != null && !visibleUserIds.isEmpty()) {
                groupData.set("visibleuser_tag", visibleUserIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
            if (visibleRoles != null && !visibleRoles.isEmpty()) {
                groupData.set("visiblerole_tag", String.join(",", visibleRoles));
            }
            // Stored only for conditional groups. In newGroup, the four-argument check has already
            // limited it to 1 or 2.
            groupData.set("effectivelogic", effect);
        }
        SaveServiceHelper.save(groupEntityType, new Object[]{groupData});

        // Returns the id assigned above rather than one read back from the save.
        return id;
    }

    /**
     * Returns null when repoId and groupNumber are usable. Otherwise it returns a "101" failure
     * typed to the caller's result, so the caller can return it directly. An empty group number
     * fails here, but a whitespace-only one passes.
     */
    @Nullable
    private static <T> CustomApiResult<T> check(Long repoId, String groupNumber) {
        if (repoId == null) {
            return CustomApiResult.fail("101", "repoId can't be null");
        }
        if (groupNumber == null || groupNumber.isEmpty()) {
            return CustomApiResult.fail("101", "groupId can't be null");
        }
        return null;
    }

    /**
     * Same checks as the two-argument overload, plus a rejection of content that is null, empty or
     * whitespace only.
     */
    @Nullable
    private static <T> CustomApiResult<T> check(Long repoId, String groupNumber, String content) {
        if (repoId == null) {
            return CustomApiResult.fail("101", "repoId can't be null");
        }
        if (groupNumber == null || groupNumber.isEmpty()) {
            return CustomApiResult.fail("101", "groupId can't be null");
        }
        if (StringUtils.isBlank(content)) {
            return CustomApiResult.fail("101", "content can't be null");
        }
        return null;
    }

    /**
     * Validates the newGroup arguments. A blank or "public" visible range passes without looking
     * at effect. Any value other than "condition" fails. "condition" needs effect 1 or 2, so
     * "condition" with effect 3 returns "101". Unlike the two-argument overload, a whitespace-only
     * group number is rejected here.
     */
    @Nullable
    private static <T> CustomApiResult<T> check(Long repoId, String groupNumber, String visibleRange, Integer effect) {
        if (repoId == null) {
            return CustomApiResult.fail("101", "repoId can't be null");
        }
        if (StringUtils.isBlank(groupNumber)) {
            return CustomApiResult.fail("101", "groupId can't be null");
        }
        if (StringUtils.isBlank(visibleRange) || "public".equals(visibleRange)) {
            return null;
        }
        if (!"condition".equals(visibleRange)) {
            return CustomApiResult.fail("101", "invalid visible, the value must be either public or condition");
        }
        if (effect == null || !(effect.equals(1) || effect.equals(2))) {
            return CustomApiResult.fail("101", "invalid effect, the value must be either 1 or 2");
        }
        return null;
    }

    /**
     * Lists one page of a group's records, newest first, with optional upload-status and text
     * filters. The result holds "total" and "list". When includeChunk is true and a search is
     * given, each listed record also gets its first matching segment as "content".
     */
    @ApiPostMapping("aikmins/getlist")
    public CustomApiResult<@ApiResponseBody("返回值 id:文件ID,number:编码,name:文件名称,createtime:创建时间,attachsize:容量 content:匹配块（设置包含分块可用）")
            Map<String, Object>> getList(@ApiParam(value = "知识库ID", required = true) Long repoId,
                              @ApiParam(value = "分组编码", required = true) String groupNumber,
                              @ApiParam("快捷搜索") String search,
                              @ApiParam("包含分块") Boolean includeChunk,
                              @ApiParam(value = "开始行", required = true) Long start,
                              @ApiParam(value = "行数", required = true) Long rows,
                              @ApiParam("向量状态")String[] status) {
        logger.info("getList {} {} {} {} {} {}", repoId, groupNumber, search, includeChunk, start, rows);
        CustomApiResult<Map<String, Object>> fail = check(repoId, groupNumber);
        if (fail != null) {
            return fail;
        }
        // Negative paging values are clamped to 0 before they set the row limit and the skip
        // count.
        start = start < 0 ? 0 : start;
        rows = rows < 0 ? 0 : rows;
        try {
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("group.number", "=", groupNumber));
            if (status != null) {
                qFilters.add(new QFilter("uploadstatus", "in", status));
            }
            // Chunk lookup is forced off without a search term, because the segment query below
            // filters on that text.
            includeChunk = includeChunk == null ? Boolean.FALSE : includeChunk;
            if (search != null && !search.isEmpty()) {
                // The search term is wrapped in % for a substring match on either the input
                // content tag or the name.
                qFilters.add(new QFilter("inputcontent_tag", "like", "%" + search + "%")
                        .or(new QFilter("name", "like", "%" + search + "%")));
            } else {
                includeChunk = false;
            }
            KMManager kmManager = new KMManager(repoId);
            checkViewPermission(kmManager.getKMEntityNumber());

            List<Map<String, String>> list = new ArrayList<>(16);
            Map<Long, Map<String, String>> mapData = new HashMap<>(16);
            int index = 0;
            // The query fetches at most start + rows rows, and the loop skips the first start of
            // them. For example, start 20 and rows 10 fetch 30 rows and keep indices 20 to 29.
            try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMAPIService_getList",
                    kmManager.getKMEntityNumber(),
                    "id,number,name,createtime,attachsize,uploadstatus",
                    qFilters.toArray(new QFilter[0]),
                    "createtime desc", (int) (start + rows))) {
                for (Row row : ds) {
                    if (index >= start) {
                        Map<String, String> map = new HashMap<>(16);
                        map.put("id", row.getString("id"));
                        map.put("number", row.getString("number"));
                        map.put("name", row.getString("name"));
                        map.put("createtime", row.getString("createtime"));
                        map.put("attachsize", row.getString("attachsize"));
                        map.put("uploadstatus", row.getString("uploadstatus"));
                        // mapData holds the same map objects as list, keyed by id, so the segment
                        // query can add "content" while list keeps the newest-first order.
                        mapData.put(row.getLong("id"), map);
                        list.add(map);
                    }
                    index++;
                }
            }
            if (includeChunk) {
                List<Long> ids = new ArrayList<>(mapData.size());
                mapData.forEach((k, v) -> {
                    ids.add(k);
                });
                // Fetches only the segments of the listed records that contain the search text,
                // ordered by creation time and segment sequence.
                try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMAPIService_getList_Chunk",
                        kmManager.getKMEntityNumber(),
                        "id,segmententity.segment_tag",
                        new QFilter[]{new QFilter("id", "in", ids), new QFilter("segmententity.segment_tag", "like", "%" + search + "%")},
                        "createtime,segmententity.seq")) {
                    for (Row row : ds) {
                        Map<String, String> map = mapData.get(row.getLong("id"));
                        // The containsKey test keeps only the first matching segment for each
                        // record and ignores later ones.
                        if (map != null && !map.containsKey("content")) {
                            map.put("content", row.getString("segmententity.segment_tag"));
                        }
                    }
                }
            }
            Map<String, Object> result = new HashMap<>(16);
            // The total counts every record matching the same filters, not just this page, so
            // callers can work out the page count.
            int count = ORM.create().count("AIKMAPIService_getList",
                    kmManager.getKMEntityNumber(), qFilters.toArray(new QFilter[0]));
            result.put("total", count);
            result.put("list", list);
            return CustomApiResult.success(result);
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * Returns the sum of attachsize over every record in the group. The result is 0 when the group
     * has no records.
     */
    @ApiPostMapping("aikmins/getattachsize")
    public CustomApiResult<Long> getAttachSize(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                    @ApiParam(value = "分组编码", required = true) String groupNumber) {
        CustomApiResult<Long> fail = check(repoId, groupNumber);
        if (fail != null) {
            return fail;
        }
        try {

            KMManager kmManager = new KMManager(repoId);
            checkViewPermission(kmManager.getKMEntityNumber());
            Long result = 0L;
            try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMAPIService_getAttachSize",
                    kmManager.getKMEntityNumber(),
                    "attachsize",
                    new QFilter[]{new QFilter("group.number", "=", groupNumber)},
                    "id")) {
                for (Row row : ds) {
                    Long attachsize = row.getLong("attachsize");
                    result += attachsize;
                }
            }
            return CustomApiResult.success(result);
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * Deletes records by id after confirming that each one belongs to the named group, and returns
     * how many ids were sent to delete. Records in status "C" are unaudited first. The delete runs
     * only if that step succeeds.
     */
    @ApiPostMapping("aikmins/delete")
    public CustomApiResult<Integer> delete(@ApiParam(value = "知识库ID", required = true) Long repoId,
                            @ApiParam(value = "分组编码", required = true) String groupNumber,
                            @ApiParam(value = "待删除的ID", required = true) List<Long> ids) {
        CustomApiResult<Integer> fail = check(repoId, groupNumber);
        if (fail != null) {
            return fail;
        }
        try {
            KMManager kmManager = new KMManager(repoId);
            checkDeletePermission(kmManager.getKMEntityNumber());
            DynamicObject[] datas = BusinessDataReader.load(ids.toArray(), kmManager.getKMEntityType(), true);
            for (DynamicObject d : datas) {
                DynamicObject group = d.getDynamicObject("group");
                // One record from another group rejects the whole request with "105" before any
                // operation runs.
                if (!group.getString("number").equals(groupNumber)) {
                    return CustomApiResult.fail("105", "invalid ids.");
                }
            }
            // When nothing was loaded, the call returns 0 without running any operation.
            if (datas.length == 0) {
                return CustomApiResult.success(0);
            }
            Object[] deleteIds = new Object[datas.length];
            List<Object> auditIds = new ArrayList<>(16);
            int i = 0;
            for (DynamicObject d : datas) {
                deleteIds[i++] = d.getLong("id");
                // Only records in status "C" go through unaudit. Records in other statuses go
                // straight to delete.
                if (d.getString("status").equals("C")) {
                    auditIds.add(d.getLong("id"));
                }
            }
            // A success placeholder lets the delete branch run when there is nothing to unaudit.
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(true);
            if (!auditIds.isEmpty()) {
                operationResult = OperationServiceHelper.executeOperate("unaudit",
                        kmManager.getKMEntityNumber(),
                        auditIds.toArray(),
                        OperateOption.create());
            }
            if (operationResult.isSuccess()) {
                OperateOption operateOption = OperateOption.create();
                // The delete operation gets the repository's QA entity number as the bindentityid
                // variable.
                operateOption.setVariableValue("bindentityid", kmManager.getQAEntityNumber());
                operationResult = OperationServiceHelper.executeOperate("delete",
                        kmManager.getKMEntityNumber(),
                        deleteIds,
                        operateOption);
                if (operationResult.isSuccess()) {
                    return CustomApiResult.success(deleteIds.length);
                }
            }
            // Reached when unaudit or delete fails. It returns the messages of whichever operation
            // ran last, one per line.
            StringBuilder errMsg = new StringBuilder(16);
            for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
                errMsg.append(operateInfo.getMessage()).append('\n');
            }
            return CustomApiResult.fail("101", errMsg.toString());
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }
    /**
     * Returns, for each attachment key, the first attachment's download url when isDownload is
     * true or its preview url otherwise. Attachments are read from the "attachmentpanelap" panel
     * of the given records, after checking that every record is in the named group.
     */
    @ApiPostMapping("aikmins/geturl")
    public CustomApiResult<Map<String, String>> getPreviewUrl(@ApiParam(value = "知识库ID", required = true) Long repoId,
                              @ApiParam(value = "分组编码", required = true) String groupNumber,
                              @ApiParam(value = "文章Id", required = true) Long[] id,
                              @ApiParam(value = "是否下载Url", required = true) Boolean isDownload) {
        CustomApiResult<Map<String, String>> fail = check(repoId, groupNumber);
        if (fail != null) {
            return fail;
        }
        try {
            KMManager kmManager = new KMManager(repoId);
            checkViewPermission(kmManager.getKMEntityNumber());
            DynamicObject[] datas = BusinessDataReader.load(id, kmManager.getKMEntityType(), true);
            for (DynamicObject data: datas) {
                DynamicObject group = data.getDynamicObject("group");
                if (!group.getString("number").equals(groupNumber)) {
                    return CustomApiResult.fail("105", "invalid ids.");
                }
            }
            Map<String, List<Map<String, Object>>> map = AttachmentServiceHelper.getAttachments(kmManager.getKMEntityNumber(),
                    id,
                    "attachmentpanelap",
                    true);
            if (!map.isEmpty()) {
                Map<String, String> resultMap = new HashMap<>(16);
                for (Map.Entry<String, List<Map<String, Object>>> kv: map.entrySet()) {
                    // Only the first attachment in each list is used, and any others are ignored.
                    String url = isDownload ? (String) kv.getValue().get(0).get("url") : (String) kv.getValue().get(0).get("previewurl");
                    resultMap.put(kv.getKey(), url);
                }
                return CustomApiResult.success(resultMap);
            }
            // Reached when no attachments are found, and returns "101" with "no files.".
            return CustomApiResult.fail("101", "no files.");
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * Returns the repository's group entity number. The view permission is checked on that group
     * entity rather than on the knowledge entity.
     */
    @ApiPostMapping("aikmins/getgroupentitynumber")
    public CustomApiResult<String> getGroupentityNumber(@ApiParam(value = "知识库ID", required = true) Long repoId) {
        if (repoId == null) {
            return CustomApiResult.fail("101", "repoId can't be null");
        }
        try {
            KMManager kmManager = new KMManager(repoId);
            String groupEntityNumber = kmManager.getKMGroupEntityNumber();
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
     * Returns the numbers of all groups with status "C" and enable "1", in the order the map
     * yields them. Groups built by getOrCreateGroup meet both conditions.
     */
    @ApiPostMapping("aikmins/getgroups")
    public CustomApiResult<List<String>> getGroups(@ApiParam(value = "知识库ID", required = true) Long repoId) {
        if (repoId == null) {
            return CustomApiResult.fail("101", "repoId can't be null");
        }
        try {
            KMManager kmManager = new KMManager(repoId);
            String groupEntityNumber = kmManager.getKMGroupEntityNumber();
            checkViewPermission(groupEntityNumber);
            Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(groupEntityNumber,
                    new QFilter[]{
                            new QFilter("status", "=", "C"),
                            new QFilter("enable", "=", "1")
                    });
            List<String> numbers = result.values().stream()
                    .map(group -> group.getString("number"))
                    .collect(Collectors.toList());
            return CustomApiResult.success(numbers);
        } catch (KDBizException ex) {
            return CustomApiResult.fail(ex.getErrorCode().getCode(), ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("101", ex.getMessage());
        }
    }

    /**
     * Creates a group with the given visibility, or returns the id of an existing group with the
     * same number, leaving its visibility unchanged. Validation and permission failures are not
     * caught here.
     */
    @ApiPostMapping("aikmins/newgroup")
    public CustomApiResult<Long> newGroup(@ApiParam(value = "知识库ID", required = true) Long repoId,
            @ApiParam(value = "分组编码", required = true) String groupNumber,
            @ApiParam(value = "可见范围，public：公开， condition：条件", required = true) String visibleRange,
            @ApiParam(value = "可见组织，可见范围为public时可传入空集合", required = true) List<Long> visibleOrgIds,
            @ApiParam(value = "可见用户，可见范围为public时可传入空集合", required = true) List<Long> visibleUserIds,
            @ApiParam(value = "可见角色，可见范围为public时可传入空集合", required = true) List<String> visibleRoles,
            @ApiParam(value = "生效逻辑，满足所有条件是1，满足任意条件是2 ", required = true) Integer effect) {
        CustomApiResult<Long> fail = check(repoId, groupNumber, visibleRange, effect);
        if (fail != null) {
            return fail;
        }
        KMManager kmManager = new KMManager(repoId);
        checkNewPermission(kmManager.getKMEntityNumber());
        Long id = getOrCreateGroup(kmManager, groupNumber, visibleRange, visibleOrgIds,
                visibleUserIds, visibleRoles, effect);
        return CustomApiResult.success(id);
    }

    /**
     * Saves text content as a knowledge record under the group, creating the group as public if it
     * is missing, and returns the id from kmManager.save. The record id is generated here, and the
     * name is not validated.
     */
    @ApiPostMapping("aikmins/newknowledge")
    public CustomApiResult<Long> newKnowledge(@ApiParam(value = "知识库ID", required = true) Long repoId,
                                                @ApiParam(value = "分组编码", required = true) String groupNumber,
                                                @ApiParam(value = "知识名称", required = true) String name,
                                                @ApiParam(value = "知识内容", required = true) String content) {
        CustomApiResult<Long> fail = check(repoId, groupNumber, content);
        if (fail != null) {
            return fail;
        }
        KMManager kmManager = new KMManager(repoId);
        checkNewPermission(kmManager.getKMEntityNumber());
        Long groupId =
                getOrCreateGroup(kmManager, groupNumber, null, null, null, null, null);
        Long knlId = ID.genLongId();
        Long id = kmManager.save(knlId, groupId, name, content, entity -> {
        });
        return CustomApiResult.success(id);
    }
}
