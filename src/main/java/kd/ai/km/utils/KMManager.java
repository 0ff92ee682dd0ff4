/*
 * Loads one knowledge repository record by id and uses the entity ids stored on it to resolve, on
 * first use, the entity numbers and metadata types for knowledge, group and QA records. Saving a
 * file runs a fixed order of steps. It uploads the bytes to the attachment file service under a
 * tenant/account/day path and links that attachment to the knowledge id. It then parses the bytes
 * into full text and chunks, and builds a knowledge record that goes through save, submit and
 * audit. A ParseListener set on the instance is handed to every parser; without one, a listener
 * that reports nothing and never stops is used.
 */
package kd.ai.km.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.openapi.AIKMAPIService;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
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
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.Pair;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

public class KMManager {

    private static final String SYSTEM_TYPE = "bos-gptas-km";

    private static final Log logger = LogFactory.getLog(AIKMAPIService.class);

    /**
     * Repository record loaded in the constructor; it is never null once construction succeeds.
     */
    private final DynamicObject repo;

    /**
     * This field and the four below are lazy caches, where null means "not resolved yet"; the
     * getters fill each one once and return the stored value afterwards.
     */
    private String kmEntityNumber = null;

    private String kmGroupNumber = null;

    private String qaEntityNumber = null;

    private MainEntityType kmEntityType = null;

    private MainEntityType kmGroupEntityType = null;

    /**
     * When null, the parse methods pass a default no-op listener instead.
     */
    private ParseListener parseListener = null;

    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

    /**
     * Extensions are compared as returned by FilenameUtils.getExtension, without the dot and as
     * exact strings, so "a.java" gives "java" and is matched, while "a.JAVA" gives "JAVA" and is
     * not.
     */
    private static final List<String> forbiddenExtensions = fileService.getForbiddenExtensions();

    static {
        forbiddenExtensions.add("java");
        forbiddenExtensions.add("ts");
    }

    /**
     * Reads the repository through BusinessDataReader's cache and fails with error code 102 when
     * no record has this id.
     */
    public KMManager(Long repoId){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("aikm_knl_manager");
        Map<Object, DynamicObject> repoData = BusinessDataReader.loadFromCache(
                new Object[]{repoId}, dataEntityType);
        repo = repoData.get(repoId);
        if(repo == null){
            throw new KDBizException(
                    new ErrorCode("102",
                            ResManager.loadKDString("知识库不存在，请检查。","KMManager_0",SYSTEM_TYPE,new Object[0])));
        }
    }

    public String getKMEntityId(){
        return repo.getString("kmentityid");
    }

    public String getKMEntityNumber() {
        if(kmEntityNumber == null) {
            kmEntityNumber = MetadataDao.getNumberById(repo.getString("kmentityid"));
        }
        return kmEntityNumber;
    }

    public String getKMGroupEntityId(){
        return repo.getString("kmgroupentityid");
    }

    public String getKMGroupEntityNumber() {
        if(kmGroupNumber == null) {
            kmGroupNumber = MetadataDao.getNumberById(repo.getString("kmgroupentityid"));
        }
        return kmGroupNumber;
    }

    public MainEntityType getKMGroupEntityType(){
        if(kmGroupEntityType == null){
            kmGroupEntityType = EntityMetadataCache.getDataEntityType(getKMGroupEntityNumber());
        }
        return kmGroupEntityType;
    }

    /**
     * Depends on getKMEntityNumber, so the first call may trigger two lookups, which are cached
     * afterwards.
     */
    public MainEntityType getKMEntityType(){
        if(kmEntityType == null) {
            kmEntityType = EntityMetadataCache.getDataEntityType(getKMEntityNumber());
        }
        return kmEntityType;
    }

    public String getQAEntityNumber() {
        if(qaEntityNumber == null){
            qaEntityNumber = MetadataDao.getNumberById(repo.getString("kmqaentityid"));
        }
        return qaEntityNumber;
    }

    /**
     * Generates a fresh long id and delegates, so every call creates a new knowledge record.
     */
    public Long save(Long groupId, String fileName, byte[] fileData, Consumer<DynamicObject> saveData){
        Long knlId = ID.genLongId();
        return save(knlId, groupId, fileName, fileData, saveData);
    }


    /**
     * The order is upload, attachment link, parse, then the record save. The attachment is tied to
     * the id before the record exists, and the url passed on is empty when the extension is
     * forbidden or the upload returned a blank path.
     */
    public Long save(Long id, Long groupId, String fileName, byte[] fileData, Consumer<DynamicObject> saveData){
        String fileType = FilenameUtils.getExtension(fileName);
        String url = uploadAttachmentFile(fileName, fileType, fileData);

        saveAttachmentInfo(getKMEntityNumber(), fileName, id, url, fileData.length);
        Pair<String, List<String>> contentWithChunks = parseFileContentWithChunks(fileType, new ByteArrayInputStream(fileData), url, getKMEntityNumber(), false);

        // This consumer runs after the text overload has set its defaults. It replaces the content
        // hash with a SHA-256 of the raw bytes and replaces attachsize 0 with the byte length.
        return save(id, groupId, fileName, contentWithChunks.getKey(), data -> {
            String hash = DigestUtils.sha256Hex(fileData);
            data.set("filehash", hash);
            data.set("attachsize", fileData.length);
            if (contentWithChunks.getValue() != null) {
                // Each chunk is prefixed with a localized title label, the file name and a blank
                // line, giving every segment the file's name as context.
                String extraContent = ResManager.loadKDString("所属标题：","KMManager_1","ai-km",new Object[0]) + fileName + "\n\n";
                DynamicObjectCollection rows = data.getDynamicObjectCollection("segmententity");
                for (String chunk : contentWithChunks.getValue()) {
                    DynamicObject row = rows.addNew();
                    row.set("segment_tag", extraContent + chunk);
                    row.set("segmenttype", "TEXT");
                    // seq is read after addNew, so the first row gets 1, the second 2, and so on.
                    row.set("seq", rows.size());
                    row.set("creatway", "1");
                }
                // Any non-null chunk list sets type to "toc", overriding "excel"/"common". This
                // includes the empty list returned when the extension is blank.
                data.set("type","toc");
            }
            // The caller's consumer runs last, so it can override any field set above.
            if(saveData != null) {
                saveData.accept(data);
            }
        });
    }

    /**
     * Builds the record with defaults (status "A", uploadstatus "I", attachsize 0, filehash as the
     * SHA-256 of the text). The caller's consumer is applied before any operation runs.
     */
    public Long save(Long id, Long groupId, String fileName, String inputContent, Consumer<DynamicObject> saveData){
        String hash = DigestUtils.sha256Hex(inputContent);
        DynamicObject data = new DynamicObject(getKMEntityType());
        data.set("id", id);
        data.set("number", "doc-"+id);
        data.set("name", fileName);
        // The suffix check is case-sensitive: "a.xlsx" gives "excel", but "a.XLSX" gives "common".
        if(fileName.endsWith(".xls") || fileName.endsWith(".xlsx")){
            data.set("type", "excel");
        }else {
            data.set("type", "common");
        }
        data.set("status", "A");
        data.set("group_id", groupId);
        data.set("org_id", RequestContext.get().getOrgId());
        data.set("filehash", hash);
        data.set("uploadstatus", "I");
        data.set("creator_id", RequestContext.get().getCurrUserId());
        data.set("inputcontent_tag", inputContent);
        data.set("attachsize", 0);
        if(saveData != null){
            saveData.accept(data);
        }

        // Each step runs only if the previous one succeeded; submit and audit address the record
        // by id. The id is returned only after audit succeeds.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", getKMEntityNumber(), new DynamicObject[]{data}, OperateOption.create());
        if(operationResult.isSuccess()){
            operationResult = OperationServiceHelper.executeOperate("submit", getKMEntityNumber(), new Object[]{data.getLong("id")}, OperateOption.create());
            if(operationResult.isSuccess()){
                operationResult = OperationServiceHelper.executeOperate("audit", getKMEntityNumber(), new Object[]{data.getLong("id")}, OperateOption.create());
                if(operationResult.isSuccess()){
                    return id;
                }
            }
        }
        // 操作失败，抛出失败原因
        StringBuilder errMsg = new StringBuilder(16);
        // operationResult holds the result of the step that failed, so only that step's messages
        // are joined, one per line, into error 103.
        for(IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()){
            errMsg.append(operateInfo.getMessage()).append('\n');
        }
        throw new KDBizException(new ErrorCode("103", errMsg.toString()));
    }

    /**
     * Registers the file in the entity's "attachmentpanelap" panel for the given record id, with
     * status fixed to "success" and lastModified set to the current time in milliseconds.
     */
    private void saveAttachmentInfo(String entityNumber, String fileName, Long knlPkId, String filePath, long size){
        Map<String, Object> attachmentMap = new HashMap<>();
        attachmentMap.put("name", fileName);
        attachmentMap.put("entityNum", entityNumber);
        attachmentMap.put("billPkId", knlPkId);
        attachmentMap.put("size", size);
        attachmentMap.put("status","success");
        attachmentMap.put("lastModified", new Date().getTime());
        attachmentMap.put("url",filePath);

        AttachmentServiceHelper.upload(entityNumber, knlPkId,"attachmentpanelap", Collections.singletonList(attachmentMap));
    }

    // 上传附件文件
    private String uploadAttachmentFile(String fileName, String fileType, byte[] data) {
        // Forbidden extensions, in any letter case, skip the upload and yield "". A blank path from
        // the file service is logged and also yields "" rather than throwing, so the caller continues.
        if (!forbiddenExtensions.contains(fileType.toLowerCase())) {
            String uploadPath = getKnlFileUploadPath(fileName);
            FileItem fileItem = new FileItem(fileName, uploadPath, new ByteArrayInputStream(data));
            uploadPath = fileService.upload(fileItem);
            if (StringUtils.isBlank(uploadPath)) {
                String message = fileName + "：" + ResManager.loadKDString("文件上传失败，请检查文件服务后重试。", "KMManager_2", SYSTEM_TYPE, new Object[0]);
                logger.error(message);
                return "";
            }
            return uploadPath;
        }
        return "";
    }

    // 获取知识文件上传路径
    private static String getKnlFileUploadPath(String fileName) {
        RequestContext requestContext = RequestContext.get();
        if (null == requestContext) {
            throw new KDBizException(ResManager.loadKDString("上传失败：获取上下文失败。", "KMManager_3", SYSTEM_TYPE, new Object[0]));
        }
        String rootPath = System.getProperty("attachment.rootpath", "/");

        // Normalizes the root to start with "/" and not end with one, so "files/" becomes "/files"
        // before the fixed "/%s/..." suffix is appended.
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String tenantId = requestContext.getTenantId();
        if (StringUtils.isBlank(tenantId)) {
            throw new KDBizException(ResManager.loadKDString("上传失败：未获取到租户ID。", "KMManager_4", SYSTEM_TYPE, new Object[0]));
        }
        String accountId = requestContext.getAccountId();
        if (StringUtils.isBlank(accountId)) {
            throw new KDBizException(ResManager.loadKDString("上传失败：未获取到数据中心ID。", "KMManager_5", SYSTEM_TYPE, new Object[0]));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatDate = sdf.format(new Date());
        // getName drops any leading directory part; the remaining name is then rejected if it
        // still holds "..", "/" or "\", so the file cannot leave the day folder.
        fileName = new File(fileName).getName();
        if (StringUtils.isBlank(fileName) || fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            throw new KDBizException("上传失败：文件名包含非法路径字符");
        }
        return rootPath + String.format("/%s/%s/%s/%s", tenantId, accountId, formatDate, fileName);
    }

    /**
     * 解析文件为文本内容和分段内容
     *
     * @param fileType 文件类型
     * @param in       输入流
     * @param url      文件路径
     * @return 文本内容和分段内容
     */
    public Pair<String, List<String>> parseFileContentWithChunks(String fileType, InputStream in, String url, String entityNumber, boolean isQAKnl) {
        // Parsing happens only when both the extension and the entity number are non-blank;
        // otherwise the result is ("", empty list) and nothing is read from the stream.
        if (!StringUtils.isBlank(fileType) && !StringUtils.isBlank(entityNumber)) {
            DocParser parser = FileParseFactory.getParser(fileType, entityNumber);
            // The split type comes from the extension and the QA flag, and it must be set before
            // parse so the chunks follow it.
            parser.setSplitType(KnowledgeUtils.getSplitTypeByExtention(fileType, isQAKnl));
            String content;
            List<String> chunks;
            try {
                content = parser.parse(in, url, parseListener==null ? new ParseListener() {
                    @Override
                    public void updateProgress(String prgCode) {
                    }

                    @Override
                    public boolean getStop() {
                        return false;
                    }
                }:parseListener);
                // Chunks are read from the parser's state after parse returns, so this call must
                // come after parse.
                chunks = parser.getChunks();
            } catch (IOException e) {
                throw new KDBizException(e.toString());
            }
            // Blank content is an error, and any warning from the parser is also raised as an
            // error even when content was produced.
            if (StringUtils.isBlank(content)) {
                throw new KDBizException(ResManager.loadKDString("知识内容不能为空。", "KMManager_6", SYSTEM_TYPE, new Object[0]));
            }
            String warnMsg = parser.getWarnMsg();
            if (StringUtils.isNotBlank(warnMsg)) {
                throw new KDBizException(warnMsg);
            }
            return new Pair<>(content, chunks);
        }
        return new Pair<>("", Collections.emptyList());
    }

    /**
     * 解析文本内容
     *
     * @param fileType 文件类型
     * @param in       输入流
     * @param url      文件路径
     * @return 文件内容
     * @throws KDBizException 当解析失败时抛出此异常
     */
    public String parseFileContent(String fileType, InputStream in, String url,String entityNumber,boolean isQAKnl) {
        // Same flow as parseFileContentWithChunks but returns only the text. It returns "" without
        // parsing when the extension or entity number is blank.
        if (!StringUtils.isBlank(fileType) && !StringUtils.isBlank(entityNumber)) {
            DocParser parser = FileParseFactory.getParser(fileType,entityNumber);

            String content;
            parser.setSplitType(KnowledgeUtils.getSplitTypeByExtention(fileType,isQAKnl));
            // 默认监听器
            try {
                content = parser.parse(in, url,parseListener==null ? new ParseListener() {
                    @Override
                    public void updateProgress(String prgCode) {
                    }

                    @Override
                    public boolean getStop() {
                        return false;
                    }
                }:parseListener);
            } catch (IOException e) {
                throw new KDBizException(e.toString());
            }
            if (StringUtils.isBlank(content)) {
                throw new KDBizException(ResManager.loadKDString("知识内容不能为空。", "KMManager_6", SYSTEM_TYPE, new Object[0]));
            }
            String warnMsg = parser.getWarnMsg();
            if (StringUtils.isNotBlank(warnMsg)) {
                throw new KDBizException(warnMsg);
            }
            return content;
        }
        return "";
    }

    public ParseListener getParseListener() {
        return parseListener;
    }

    /**
     * Applies to every later parse on this instance, including those run inside save.
     */
    public void setParseListener(ParseListener parseListener) {
        this.parseListener = parseListener;
    }
}
