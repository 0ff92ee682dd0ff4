/*
 * Loads a noun-library record by id and uses it to resolve, lazily and once per instance, the noun
 * and group entity numbers and metadata it points to. Byte-array input flows through save(groupId,
 * ...) to save(id, ...), which stores the file as an attachment, parses it into JSON rows, and
 * hands the JSON to the content overload. That overload builds one noun object per row, with
 * synonym and subset child rows, then runs save, submit and audit in that order. The file service
 * and forbidden-extension list are shared statically, and a parse listener set beforehand receives
 * parser progress.
 */
package kd.ai.nm.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.gptas.kmbase.utils.KnowledgeUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.io.FilenameUtils;

public class NMManager {
    private static final Log logger = LogFactory.getLog(NMManager.class);

    /**
     * Resource project name passed to every ResManager lookup in this class.
     */
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    /**
     * Shared attachment service, used both for uploads and, in the static initializer, for the
     * forbidden-extension list.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    /**
     * Filled in the static initializer from the file service's list plus "java" and "ts".
     * Extensions are matched exactly as FilenameUtils returns them.
     */
    private static final List<String> forbiddenExtensions;

    private final DynamicObject repo;
    /**
     * These four caches start null and are filled on first use by their getters.
     */
    private String nmEntityNumber = null;
    private String nmGroupNumber = null;
    private MainEntityType nmEntityType = null;
    private MainEntityType nmGroupEntityType = null;

    /**
     * When null, parseFileContent passes a listener that ignores progress and never asks to stop.
     */
    private ParseListener parseListener = null;

    /**
     * Every constructed instance holds a non-null repo, because a missing record throws error code
     * 102 before the constructor returns.
     */
    public NMManager(Long repoId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("aikm_nounknl_manager");
        Map<Object, DynamicObject> repoData = BusinessDataReader.loadFromCache(
                new Object[]{repoId}, dataEntityType);
        this.repo = repoData.get(repoId);
        if (this.repo == null) {
            throw new KDBizException(new ErrorCode("102", ResManager.loadKDString("名词库不存在，请检查。",
                    "NMManager_0", SYSTEM_TYPE)));
        }
    }

    public String getNMEntityId() {
        return this.repo.getString("nounentityid");
    }

    /**
     * The id-to-number lookup runs only while the cache is null, so a null result is looked up
     * again on every call.
     */
    public String getNMEntityNumber() {
        if (nmEntityNumber == null)
            nmEntityNumber = MetadataDao.getNumberById(this.repo.getString("nounentityid"));

        return nmEntityNumber;
    }

    public String getKMGroupEntityId() {
        return this.repo.getString("kmgroupentityid");
    }

    public String getNMGroupEntityNumber() {
        if (nmGroupNumber == null)
            nmGroupNumber = MetadataDao.getNumberById(this.repo.getString("kmgroupentityid"));

        return nmGroupNumber;
    }

    /**
     * Depends on getNMGroupEntityNumber, so this also triggers the group number lookup on first
     * use.
     */
    public MainEntityType getNMGroupEntityType() {
        if (nmGroupEntityType == null)
            nmGroupEntityType = EntityMetadataCache.getDataEntityType(getNMGroupEntityNumber());

        return nmGroupEntityType;
    }

    /**
     * Resolves through getNMEntityNumber and caches the type. The content save overload looks the
     * type up directly instead of using this cache.
     */
    public MainEntityType getNMEntityType() {
        if (nmEntityType == null)
            nmEntityType = EntityMetadataCache.getDataEntityType(getNMEntityNumber());

        return nmEntityType;
    }

    /**
     * Generates a long id and delegates to the byte-array overload.
     */
    public List<Object> save(Long groupId, String fileName, byte[] fileData) {
        Long knlId = ID.genLongId();

        return save(knlId, groupId, fileName, fileData);
    }

    public List<Object> save(Long id, Long groupId, String fileName, byte[] fileData) {
        // Extension without the dot, e.g. "nouns.xlsx" gives "xlsx". It selects the parser and is
        // checked against the forbidden list.
        String fileType = FilenameUtils.getExtension(fileName);
        // An empty url comes back for forbidden types or failed uploads, and parsing still goes
        // ahead with it.
        String url = uploadAttachmentFile(fileName, fileType, fileData);
        String content = parseFileContent(fileType, new ByteArrayInputStream(fileData), url, this.getNMEntityNumber(), false);
        return save(id, groupId, fileName, content);
    }

    public List<Object> save(Long id, Long groupId, String fileName, String content) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(getNMEntityNumber());
        // The parsed content is a JSON list whose first element is skipped. A list with fewer than
        // two elements returns an empty list and runs no operation.
        List contentList = SerializationUtils.fromJsonString(content, List.class);
        if (contentList.size() <= 1) {
            return new ArrayList<>();
        }
        List<DynamicObject> nmObjList = new ArrayList<>();
        for (int i = 1; i < contentList.size(); i++) {
            Map<String, Object> contentMap = (Map<String, Object>) contentList.get(i);
            // Keys use the one-based position of the element: i=1 reads "A2" for the noun, "B2"
            // for synonyms and "C2" for subsets.
            String nounKey = "A" + (i + 1), synonymKey = "B" + (i + 1), subsetKey = "C" + (i + 1);
            // Elements with a blank noun produce no record.
            if (StringUtils.isNotBlank(contentMap.get(nounKey))) {
                DynamicObject nmObj = new DynamicObject(mainEntityType);
                long nId = ID.genLongId();
                nmObj.set("id", nId);
                String nounValue = (String) contentMap.get(nounKey);
                nmObj.set("noun", nounValue);
                // The name is capped at 200 characters while noun keeps the full text, e.g. a
                // 250-character noun gets its first 200 as name.
                if(StringUtils.isNotBlank(nounValue) && nounValue.length()>=200){
                    nmObj.set("name",  nounValue.substring(0,200));
                }else {
                    nmObj.set("name",  nounValue);
                }
                // Collects {"n": noun, "s": entry} pairs under "syn" and "sub". These are stored
                // as inputcontent_tag.
                JSONObject inputContent = new JSONObject();
                String synonymValue = (String) contentMap.get(synonymKey);
                if (StringUtils.isNotBlank(synonymValue)) {
                    // A value like "car/auto" yields two synonym rows. Java split keeps empty
                    // segments between slashes but drops trailing ones.
                    String[] synonyms = synonymValue.split("/");
                    // Needed because a non-blank value such as "/" splits into zero elements. In
                    // that case neither child rows nor "syn" are added.
                    if (synonyms.length > 0) {
                        DynamicObjectCollection synonymCollection = nmObj.getDynamicObjectCollection("synonymentity");
                        EntityType synonymEntityType = mainEntityType.getAllEntities().get("synonymentity");
                        JSONArray synonymArray = new JSONArray();
                        for (String synonym : synonyms) {
                            DynamicObject synonymObj = new DynamicObject(synonymEntityType);
                            synonymObj.set("synonym", synonym);
                            synonymCollection.add(synonymObj);
                            JSONObject synonymJson = new JSONObject();
                            synonymJson.put("n",nounValue);
                            synonymJson.put("s",synonym);
                            synonymArray.add(synonymJson);
                        }
                        inputContent.put("syn",synonymArray);
                    }
                }
                String subsetValue = (String) contentMap.get(subsetKey);
                if (StringUtils.isNotBlank(subsetValue)) {
                    // Same split rules as synonyms, e.g. "a//b" gives "a", "" and "b", each
                    // becoming a subset row.
                    String[] subsets = subsetValue.split("/");
                    if (subsets.length > 0) {
                        DynamicObjectCollection subsetCollection = nmObj.getDynamicObjectCollection("subsetentity");
                        EntityType subsetEntityType = mainEntityType.getAllEntities().get("subsetentity");
                        JSONArray subsetArray = new JSONArray();
                        for (String subset : subsets) {
                            DynamicObject subsetObj = new DynamicObject(subsetEntityType);
                            subsetObj.set("subset", subset);
                            subsetCollection.add(subsetObj);
                            JSONObject subsetJson = new JSONObject();
                            subsetJson.put("n",nounValue);
                            subsetJson.put("s",subset);
                            subsetArray.add(subsetJson);
                        }
                        inputContent.put("sub",subsetArray);
                    }
                }
                // Every new record gets fixed status values and a number derived from its
                // generated id.
                nmObj.set("number", "NOUN-" + nId);
                nmObj.set("status", "A");
                nmObj.set("uploadstatus", "I");
                nmObj.set("enable", "1");
                nmObj.set("type", "noun");
                nmObj.set("creator_id", RequestContext.get().getCurrUserId());
                nmObj.set("enableocr", false);
                // A null groupId leaves group_id unset.
                if (StringUtils.isNotBlank(groupId)) {
                    nmObj.set("group_id", groupId);
                }
                nmObj.set("org_id", RequestContext.get().getOrgId());
                if (StringUtils.isNotBlank(content)) {
                    nmObj.set("inputcontent_tag", inputContent.toJSONString());
                }
                nmObjList.add(nmObj);
            }
        }
        // Each step receives only the primary keys that succeeded in the previous step. The audit
        // step's successful keys are returned.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                this.getNMEntityNumber(), nmObjList.toArray(new DynamicObject[]{}), OperateOption.create());
        if (operationResult.isSuccess()) {
            operationResult = OperationServiceHelper.executeOperate("submit",
                    this.getNMEntityNumber(), operationResult.getSuccessPkIds().toArray(new Object[]{}), OperateOption.create());
            if (operationResult.isSuccess()) {
                operationResult = OperationServiceHelper.executeOperate("audit",
                        this.getNMEntityNumber(), operationResult.getSuccessPkIds().toArray(new Object[]{}), OperateOption.create());
                if (operationResult.isSuccess()) {
                    return operationResult.getSuccessPkIds();
                }
            }
        }
        // Reached when any step fails. Messages from the last operation run are joined with
        // newlines and thrown with error code 103.
        StringBuilder errMsg = new StringBuilder(16);
        for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo())
            errMsg.append(operateInfo.getMessage()).append('\n');
        throw new KDBizException(new ErrorCode("103", errMsg.toString()));
    }

    /**
     * Returns the stored path, or "" when the extension is forbidden (in any letter case) or the
     * service returns a blank path. Only the failed-upload case is logged.
     */
    private String uploadAttachmentFile(String fileName, String fileType, byte[] data) {
        if (!forbiddenExtensions.contains(fileType.toLowerCase())) {
            String uploadPath = getKnlFileUploadPath(fileName);
            FileItem fileItem = new FileItem(fileName, uploadPath, new ByteArrayInputStream(data));
            uploadPath = fileService.upload(fileItem);
            if (StringUtils.isBlank(uploadPath)) {
                String message = fileName + "：" + ResManager.loadKDString("文件上传失败，请检查文件服务后重试。",
                        "NMManager_2", SYSTEM_TYPE);
                logger.error(message);
                return "";
            }
            return uploadPath;
        }
        return "";
    }

    /**
     * Builds rootPath/tenant/account/yyyyMMdd/fileName. A missing request context, tenant or
     * account throws instead of producing a partial path.
     */
    private static String getKnlFileUploadPath(String fileName) {
        RequestContext requestContext = RequestContext.get();
        if (null == requestContext) {
            throw new KDBizException(ResManager.loadKDString("上传失败：获取上下文失败。", "NMManager_3", SYSTEM_TYPE));
        }
        // Normalises to a leading slash with no trailing slash. "files/" becomes "/files", and the
        // default "/" becomes "", so the path starts at "/tenant".
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/"))
            rootPath = "/" + rootPath;
        if (rootPath.endsWith("/"))
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        String tenantId = requestContext.getTenantId();
        if (StringUtils.isBlank(tenantId)) {
            throw new KDBizException(ResManager.loadKDString("上传失败：未获取到租户ID。", "NMManager_4", SYSTEM_TYPE));
        }
        String accountId = requestContext.getAccountId();
        if (StringUtils.isBlank(accountId)) {
            throw new KDBizException(ResManager.loadKDString("上传失败：未获取到数据中心ID。",
                    "NMManager_5", SYSTEM_TYPE));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatDate = sdf.format(new Date());
        // getName keeps only the last path component, e.g. "dir/a.xlsx" gives "a.xlsx". The check
        // then rejects whatever separators or ".." remain, such as a backslash on systems where it
        // is not a separator.
        fileName = new File(fileName).getName();
        if (StringUtils.isBlank(fileName) || fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            throw new KDBizException("上传失败：文件名包含非法路径字符");
        }
        // Example result: "/files/<tenant>/<account>/<yyyyMMdd>/nouns.xlsx".
        return rootPath + String.format("/%s/%s/%s/%s", tenantId, accountId, formatDate, fileName);
    }


    /**
     * Returns "" without parsing when the type or entity number is blank. Otherwise the parser
     * comes from the factory for that type and entity. Its split type is derived from the
     * extension and the isQAKnl flag.
     */
    public String parseFileContent(String fileType, InputStream in, String url, String entityNumber, boolean isQAKnl) {
        if (StringUtils.isBlank(fileType) || StringUtils.isBlank(entityNumber)) {
            return "";
        }
        DocParser parser = FileParseFactory.getParser(fileType, entityNumber);
        parser.setSplitType(KnowledgeUtils.getSplitTypeByExtention(fileType, isQAKnl));
        String content;
        try {
            content = parser.parse(in, url, parseListener == null ? new ParseListener() {
                public void updateProgress(String result) {
                }

                public boolean getStop() {
                    return false;
                }
            } : parseListener);
        } catch (IOException e) {
            // I/O failures during parsing surface as a business exception carrying the exception
            // text.
            throw new KDBizException(e.toString());
        }
        if (StringUtils.isBlank(content)) {
            // Blank parser output is rejected, and so is any parser warning, so only warning-free,
            // non-empty content is returned.
            throw new KDBizException(ResManager.loadKDString("名词内容不能为空。", "NMManager_6", SYSTEM_TYPE));
        }
        String warnMsg = parser.getWarnMsg();
        if (StringUtils.isNotBlank(warnMsg)) {
            throw new KDBizException(warnMsg);
        }
        return content;
    }

    public ParseListener getParseListener() {
        return parseListener;
    }

    public void setParseListener(ParseListener parseListener) {
        this.parseListener = parseListener;
    }

    static {
        // Runs after fileService is set, because its field initializer appears earlier in the
        // class and static initialization follows textual order.
        forbiddenExtensions = fileService.getForbiddenExtensions();
        forbiddenExtensions.add("java");
        forbiddenExtensions.add("ts");
    }
}
