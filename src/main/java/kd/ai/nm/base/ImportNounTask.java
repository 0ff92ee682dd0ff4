/*
 * Runs as a scheduled task that turns uploaded spreadsheet-style files into noun records of a
 * knowledge entity; the files arrive either directly or inside zip archives. execute validates the
 * task parameters and splits the file descriptors into plain files, read from the temp file cache,
 * and zip members. Each file then goes through handleFileImport, which uploads it to the
 * attachment file service, parses it into JSON rows with a DocParser, and saves one record per row
 * through createKnlObj. Per-run state lives in instance fields: the target entity, group and org
 * set by validation, the progress counters, and the error and warning lists that execute finally
 * returns through feedbackCustomdata.
 */
package kd.ai.nm.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.api.km.DocParser;
import kd.bos.gptas.api.km.ParseListener;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.gptas.kmbase.utils.KnowledgeUtils;
import kd.bos.id.ID;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量新增名词表
 */
public class ImportNounTask extends AbstractTask implements ParseListener {
    private static final Logger log = LoggerFactory.getLogger(ImportNounTask.class);
    private static final String SYSTEM_TYPE = "bos-gptas-km";
    /**
     * 分组
     */
    private String groupId = "";
    /**
     * 使用组织
     */
    private Long useOrgId = 0L;
    /**
     * 知识对象
     */
    private String entityNumber = "";
    /**
     * 文件服务
     */
    private static final FileService fileService;
    /**
     * 禁止上传的文件类型
     */
    private final static List<String> forbiddenExtensions;

    /**
     * 临时缓存
     */
    private static final TempFileCache cache;
    /**
     * 操作选项
     */
    private final static OperateOption option;

    /**
     * 错误信息[直接显示给用户]
     */
    private final List<String> errorInfos = new ArrayList<>(10);

    /**
     * 警告信息
     */
    private final List<String> warnInfos = new ArrayList<>(10);

    /**
     * zip文件临时路径与名称对应关系
     */
    private Map<String, String> zipFileUrlNameMap = new HashMap<>(16);

    /**
     * Percentage shown for the current file. handleFileImport spreads file reading over 10 to 90,
     * after the 0 and 10 steps sent by execute and classifyFileInfos.
     */
    private int progressPercent = 0;

    /**
     * 上传文件数量
     */
    private int fileCount = 0;

    /**
     * 计算解析的文档序号
     */
    private int progressCount = 1;

    /**
     * 创建成功数量
     */
    private int successCount = 0;

    /**
     * 当前用户id
     */
    private long currentUserId = 0L;

    static {
        // Class-wide setup shared by every run: execute reads uploaded files and zips from this
        // temp cache, and the attachment file service receives each file before it is parsed.
        cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        fileService = FileServiceFactory.getAttachmentFileService();
        // uploadAttachmentFile compares the lowercased file type against this list, so a listed
        // extension skips the upload and yields an empty url. java and ts are added to the
        // service's own list.
        forbiddenExtensions = fileService.getForbiddenExtensions();
        forbiddenExtensions.add("java");
        forbiddenExtensions.add("ts");
        // One OperateOption is reused for every save in createKnlObj, and its isNeedSplit variable
        // goes along with each save call.
        option = OperateOption.create();
        option.setVariableValue("isNeedSplit", "true");
    }

    /**
     * Plain files are processed before zip members. Both paths share progressCount, so document
     * numbering runs across the whole upload.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> returnData = new HashMap<>(3);
        // Read before validation because validateBeforeExecute checks and uses this field rather
        // than the map entry.
        entityNumber = (String) map.get("entityNumber");
        if (!validateBeforeExecute(map, returnData)) {
            return;
        }
        checkIsStop();
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "ImportNounTask_0", SYSTEM_TYPE, new Object[0]), null);
        currentUserId = requestContext.getCurrUserId();
        List<Map<String, String>> fileInfos = (List<Map<String, String>>) map.get("fileInfos");
        // fileCount includes descriptors that classifyFileInfos drops because their uploadtype is
        // neither zip nor common. Such descriptors are never imported, so successCount falls short
        // of fileCount and the run reports failure.
        fileCount = fileInfos.size();
        // Optional map from a zip's temp url to its display name, used only in zip error messages.
        // Without it those messages carry an empty name.
        if (map.containsKey("zipFileNames")) {
            //zip文件临时路径与名称对应关系
            zipFileUrlNameMap = (Map<String, String>) map.get("zipFileNames");
        }
        //按zip地址分组整合文件路径等信息
        Map<String, List<Map<String, String>>> zipFileInfos = new HashMap<>(16);
        //普通文件信息
        List<Map<String, String>> commonFileInfos = new ArrayList<>(10);
        //分类zip文件和普通文件
        this.classifyFileInfos(fileInfos, zipFileInfos, commonFileInfos);
        //解析模板文件、单个文件
        String msg = ResManager.loadKDString("正在处理第%1$s/%2$s份文档：%3$s", "ImportNounTask_1", SYSTEM_TYPE, new Object[0]);
        // Each plain descriptor is read through its url, filename, filetype and filehash keys.
        for (Map<String, String> fileInfo : commonFileInfos) {
            if (getStop()) {
                throw new KDBizException(ResManager.loadKDString("任务已中止。", "ImportNounTask_2", SYSTEM_TYPE, new Object[0]));
            }
            String url = fileInfo.get("url");
            // A blank url, or one no longer in the temp cache, is recorded as an error.
            // progressCount still advances so later documents keep their numbers.
            if (!StringUtils.isBlank(url) && cache.exists(url)) {
                // The cache stream goes through KnowledgeUtils.copyInputStream first and is closed
                // after the import. handleFileImport reads it for upload, resets it and reads it
                // again for parsing, so the stream it receives must support reset.
                try (InputStream in = cache.getInputStream(url)) {
                    handleFileImport(fileInfo, KnowledgeUtils.copyInputStream(in), msg);
                } catch (IOException e) {
                    log.error(fileInfo.get("filename") + " import error:", e);
                }
            } else {
                errorInfos.add(fileInfo.get("filename") + "：" + ResManager.loadKDString("未获取到文件。", "ImportNounTask_1001", SYSTEM_TYPE, new Object[0]));
                progressCount++;
            }
        }
        //解析zip文件
        this.handleZipFileImport(zipFileInfos, msg);
        // Success needs every descriptor saved and no recorded error. For example, fileCount 3
        // with successCount 2 gives false, and 3 of 3 with one recorded error also gives false.
        // Warnings do not affect the result.
        if (successCount != fileCount || !errorInfos.isEmpty()) {
            returnData.put("success", "false");
        } else {
            returnData.put("success", "true");
        }
        returnData.put("importFileCount", fileCount);
        returnData.put("successCount", successCount);
        returnData.put("errorInfos", errorInfos);
        returnData.put("warnInfos", warnInfos);
        // Validation failures send the same success key but a message in place of counts and
        // lists.
        feedbackCustomdata(returnData);
    }

    /**
     * 任务执行前校验和初始化
     *
     * @param dataMap    数据
     * @param returnData 返回前台结果
     * @return true-通过 false-不通过
     */
    private boolean validateBeforeExecute(Map<String, Object> dataMap, Map<String, Object> returnData) {
        // Each failed check puts success false and a localized message into returnData and sends
        // it at once, so execute only has to return.
        if (null == dataMap || dataMap.isEmpty() || !dataMap.containsKey("fileInfos")) {
            returnData.put("success", "false");
            String message = ResManager.loadKDString("未获取到文档信息，请重试。", "ImportNounTask_4", SYSTEM_TYPE, new Object[0]);
            log.error(message);
            returnData.put("message", message);
            feedbackCustomdata(returnData);
            return false;
        }
        List<Map<String, String>> fileInfos = (List<Map<String, String>>) dataMap.get("fileInfos");
        // Rejecting an empty list here keeps fileCount at least 1, so the progress division in
        // handleFileImport cannot divide by zero.
        if (fileInfos.isEmpty()) {
            returnData.put("success", "false");
            String message = ResManager.loadKDString("待上传文档为空。", "ImportNounTask_5", SYSTEM_TYPE, new Object[0]);
            log.error(message);
            returnData.put("message", message);
            feedbackCustomdata(returnData);
            return false;
        }
        if (StringUtils.isBlank(entityNumber)) {
            returnData.put("success", "false");
            returnData.put("message", ResManager.loadKDString("未获取到知识库信息，请重试。", "ImportNounTask_6", SYSTEM_TYPE, new Object[0]));
            feedbackCustomdata(returnData);
            return false;
        }
        // The target entity's metadata decides which parameters are required: a group property
        // makes groupId mandatory, and an org property makes useOrg checked.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

        DataEntityPropertyCollection properties = entityType.getProperties();

        boolean isGroupKM = properties.containsKey("group");
        //知识分组
        groupId = (String) dataMap.get("groupId");
        if (isGroupKM && StringUtils.isBlank(groupId)) {
            returnData.put("success", "false");
            returnData.put("message", ResManager.loadKDString("未获取到分组信息，请检查是否已选择分组。", "ImportNounTask_7", SYSTEM_TYPE, new Object[0]));
            feedbackCustomdata(returnData);
            return false;
        }

        boolean isOrgKM = properties.containsKey("org");
        // useOrg is validated only when the key is present. When it is absent, useOrgId stays 0
        // and createKnlObj leaves org_id unset. A value that is not a whole number makes
        // Long.parseLong throw NumberFormatException out of execute.
        if (isOrgKM && dataMap.containsKey("useOrg")) {
            Object useOrg = dataMap.get("useOrg");
            if (null == useOrg) {
                returnData.put("success", "false");
                returnData.put("message", ResManager.loadKDString("未获取到组织信息，请检查是否选择组织。", "ImportNounTask_8", SYSTEM_TYPE, new Object[0]));
                feedbackCustomdata(returnData);
                return false;
            }
            useOrgId = Long.parseLong(useOrg.toString());
        }

        return true;
    }

    /**
     * Part of ParseListener, like updateProgress; parseFileContent hands this task to
     * DocParser.parse as the listener. It returns false on every call, including the checks in the
     * execute and zip loops.
     */
    @Override
    public boolean getStop() {
        return false;
    }

    /**
     * Progress text from the parser is dropped; the task reports progress only through
     * feedbackProgress.
     */
    @Override
    public void updateProgress(String s) {
    }

    /**
     * 分类zip文件和普通文件
     *
     * @param fileInfos          所有待解析文件集合
     * @param zipFileInfos       zip文件
     * @param commonFileInfos    普通文件
     */
    private void classifyFileInfos(List<Map<String, String>> fileInfos, Map<String, List<Map<String, String>>> zipFileInfos, List<Map<String, String>> commonFileInfos) {
        // Zip members are grouped by the zip's temp url, so all members of one archive are read in
        // a single pass over it. Descriptors with any other uploadtype, or none, are dropped.
        feedbackProgress(10, ResManager.loadKDString("正在获取待上传文档列表", "ImportNounTask_9", SYSTEM_TYPE, new Object[0]), null);
        for (Map<String, String> fileInfo : fileInfos) {
            String uploadType = fileInfo.get("uploadtype");
            if ("zip".equals(uploadType)) {
                zipFileInfos.computeIfAbsent(fileInfo.get("url"), k -> new ArrayList<>()).add(fileInfo);
            } else if ("common".equals(uploadType)) {
                commonFileInfos.add(fileInfo);
            }
        }
    }

    /**
     * 处理单个文件
     *
     * @param fileInfo 单个文件信息
     * @param in       文件流
     * @param msg      进度提示信息
     */
    private void handleFileImport(Map<String, String> fileInfo, InputStream in, String msg) {
        checkIsStop();
        //文件信息读取：10-90
        progressPercent = 10 + (80 * progressCount) / fileCount;
        // With fileCount 4, document 1 gives 10 + 80*1/4 = 30 and document 4 gives 90. Integer
        // division rounds down, so 3 files give 36, 63 and 90.
        feedbackProgress(progressPercent, String.format(msg, progressCount, fileCount, ResManager.loadKDString("文档信息读取", "ImportNounTask_10", SYSTEM_TYPE, new Object[0])), null);
        String fileName = fileInfo.get("filename");
        String fileType = fileInfo.get("filetype");
        // Lowercasing lets the forbidden-extension check and the parser lookup treat XLSX and xlsx
        // alike.
        if (StringUtils.isNotBlank(fileType)) {
            fileType = fileType.toLowerCase();
        }
        String fileHash = fileInfo.get("filehash");
        // Any exception from upload, parse or save is recorded against this file name and does not
        // stop the loop. progressCount advances either way, keeping the next document's number
        // right.
        try {
            //当前文档上传
            feedbackProgress(progressPercent, String.format(msg, progressCount, fileCount, ResManager.loadKDString("文档上传", "ImportNounTask_11", SYSTEM_TYPE, new Object[0])), null);
            // An empty url comes back for a forbidden type or a failed upload, and parsing still
            // runs with that url.
            String url = this.uploadAttachmentFile(fileName, fileType, in);
            //文档解析
            feedbackProgress(progressPercent, String.format(msg, progressCount, fileCount, ResManager.loadKDString("文档解析", "ImportNounTask_12", SYSTEM_TYPE, new Object[0])), null);
            String content = this.parseFileContent(fileType, in, url, entityNumber);
            //知识保存
            feedbackProgress(progressPercent, ResManager.loadKDString("保存知识", "ImportNounTask_13", SYSTEM_TYPE, new Object[0]), null);
            // The same fileHash is stored on every noun created from this file.
            this.createKnlObj(fileName, fileType, content, entityNumber, currentUserId, fileHash);
        } catch (Exception e) {
            errorInfos.add(fileName + ":" + e.getMessage());
            log.error(fileName + " parse error:", e);
        }
        progressCount++;
    }

    /**
     * 处理zip文件
     * @param zipFileInfos zip文件信息
     * @param msg 进度提示信息
     */
    private void handleZipFileImport(Map<String, List<Map<String, String>>> zipFileInfos, String msg) {
        for (Map.Entry<String, List<Map<String, String>>> entry : zipFileInfos.entrySet()) {
            if (getStop()) {
                throw new KDBizException(ResManager.loadKDString("任务已中止。", "ImportNounTask_2", SYSTEM_TYPE, new Object[0]));
            }
            // relativepath values must be unique within one zip, because Collectors.toMap throws
            // IllegalStateException on a duplicate key.
            String zipUrl = entry.getKey();
            // zip文件名称
            String zipName = zipFileUrlNameMap.getOrDefault(zipUrl, "");
            //该zip文件下的所有文件
            List<Map<String, String>> singleZipFileInfos = entry.getValue();
            //该zip文件下所有文件信息，按相对路径索引
            Map<String, Map<String, String>> filePathInfoMap = singleZipFileInfos.stream().collect(Collectors.toMap(k -> k.get("relativepath"), v -> v));
            // 从缓存读取zip文件流
            try (InputStream  inputStream = cache.getInputStream(zipUrl);
                 ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(inputStream)){
                ZipArchiveEntry zipEntry;
                // Entries are read in archive order, not descriptor order, so document numbers
                // follow the zip's layout. An entry with no matching descriptor is skipped without
                // touching progressCount.
                while ((zipEntry = zipInputStream.getNextZipEntry()) != null) {
                    //文档名称解码 如果存在中文乱码？，进行GBK解码
                    String relativePath = zipEntry.getName().contains("?") ? new String(zipEntry.getRawName(), "GBK") : zipEntry.getName();
                    // 没有匹配上文档 跳过
                    if (!filePathInfoMap.containsKey(relativePath)) {
                        continue;
                    }
                    Map<String, String> fileInfo = filePathInfoMap.get(relativePath);
                    // ZipArchiveInputStream ends reads at the current entry's boundary, so only
                    // this entry's bytes are taken, and the next getNextZipEntry call moves past
                    // it.
                    InputStream in = KnowledgeUtils.copyInputStream(zipInputStream);
                    this.handleFileImport(fileInfo, in, msg);
                }
            } catch (IOException e) {
                // An IO failure ends this archive: its remaining entries are not read, the zip's
                // name is recorded with the message, and the loop moves on to the next archive.
                log.error(zipName + " import error:", e);
                errorInfos.add(String.format(ResManager.loadKDString("%1$s：上传文件存在问题：%2$s", "ImportNounTask_14", SYSTEM_TYPE, new Object[0]), zipName, e.getMessage()));
            } catch (IllegalArgumentException e) {
                log.error(zipName + " parse file error:", e);
                errorInfos.add(String.format(ResManager.loadKDString("%1$s：文件解析存在问题：%2$s", "ImportNounTask_15", SYSTEM_TYPE, new Object[0]), zipName, e.getMessage()));
            }
        }
    }

    /**
     * 上传附件文件
     *
     * @param fileName   文件名称
     * @param fileType   文件类型
     * @param in         文件流
     * @return 上传后文件路径
     * @throws IOException IO异常
     */
    private String uploadAttachmentFile(String fileName, String fileType, InputStream in) throws IOException {
        // A forbidden type returns an empty url without uploading and without touching the stream.
        if (!forbiddenExtensions.contains(fileType)) {
            String path = getKnlFileUploadPath(fileName);
            FileItem fileItem = new FileItem(fileName, path, in);
            // The path returned by the service replaces the one requested from
            // getKnlFileUploadPath.
            path = fileService.upload(fileItem);
            // A blank path is recorded as an error and an empty url is returned, but
            // handleFileImport still goes on to parse the file.
            if (StringUtils.isBlank(path)) {
                String message = fileName + "：" + ResManager.loadKDString("文件上传失败，请检查文件服务后重试。", "ImportNounTask_16", SYSTEM_TYPE, new Object[0]);
                errorInfos.add(message);
                log.error(message);
                return "";
            }
            // Rewinds the stream so parseFileContent reads the file from its first byte. A stream
            // without reset support throws an IOException, which reaches handleFileImport's catch.
            in.reset();
            return path;
        } else {
            return "";
        }
    }

    /**
     * 解析文件
     *
     * @param fileType  文件类型
     * @param in        文件流
     * @param url       文件路径
     * @param entityNum 解析数据类型
     * @return 解析后文件内容
     */
    private String parseFileContent(String fileType, InputStream in, String url, String entityNum) {
        // Without a file type no parser can be chosen, so an empty content string is returned.
        if (StringUtils.isBlank(fileType)) {
            return "";
        }
        // The parser is chosen by file type and entity number, and the split mode comes from the
        // extension.
        DocParser parser = FileParseFactory.getParser(fileType, StringUtils.isBlank(entityNum) ? "" : entityNum);
        parser.setSplitType(KnowledgeUtils.getSplitTypeByExtention(fileType, false));
        // 不启用OCR
        parser.setEnableOCR(false);
        String content;
        try {
            content = parser.parse(in, url, this);
        } catch (IOException e) {
            // Rethrown as KDBizException so handleFileImport records its text as this file's
            // error.
            throw new KDBizException(e.toString());
        }
        // Blank content fails the file, while a parser warning is kept in warnInfos without
        // failing it.
        if (StringUtils.isBlank(content)) {
            throw new KDBizException(ResManager.loadKDString("知识内容不能为空。", "ImportNounTask_17", SYSTEM_TYPE, new Object[0]));
        }
        String warnMsg = parser.getWarnMsg();
        if (StringUtils.isNotBlank(warnMsg)) {
            warnInfos.add(warnMsg);
        }
        return content;
    }

    /**
     * @param name              文件名称
     * @param fileType          文件类型
     * @param content           文档内容
     * @param entityNum         知识对象
     * @param currUserId        创建人ID
     * @param fileHash          hash
     */
    private void createKnlObj(String name, String fileType, String content, String entityNum, Long currUserId, String fileHash) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNum);
        // 将content转为list对象
        List parseList = SerializationUtils.fromJsonString(content, List.class);
        // content must be a JSON array of row maps keyed by cell names. Element 0 is treated as
        // the header row and skipped, so a file with one element or fewer saves nothing and does
        // not count toward successCount.
        if(parseList.size()<=1){ 
            return;
        }
        List<DynamicObject> nmObjList = new ArrayList<>();
        for(int i=1;i<parseList.size();i++){
            Map parseMap = (Map) parseList.get(i);
            // Keys follow spreadsheet cell naming: list index i holds sheet row i+1, so index 1
            // reads A2, B2 and C2. Column A is the noun, B its synonyms and C its subsets, both
            // separated by '/'.
            String nounKey = "A"+(i+1);
            String synonymKey = "B"+(i+1);
            String subsetKey = "C"+(i+1);
            // 判断名词字段 是否有值
            if(!StringUtils.isNotBlank(parseMap.get(nounKey))){
               continue;
            }
            DynamicObject dataEntity = new DynamicObject(type);
            // The generated id is both the primary key and the suffix of the record number from
            // generateKnlNumber.
            long nId = ID.genLongId();
            dataEntity.set("id", nId);
            String nounName = (String)parseMap.get(nounKey);
            dataEntity.set("noun",nounName);
            // For 200 or more characters only the first 200 go into name here, while noun keeps
            // the full text.
            if(StringUtils.isNotBlank(nounName) && nounName.length()>=200){
                dataEntity.set("name",nounName.substring(0, 200));
            }else{
                dataEntity.set("name",nounName);
            }
             // 描述 同义词 和名词
            JSONObject describeObj = new JSONObject();
            // 同义词
            String synonymName = (String) parseMap.get(synonymKey);
            if (StringUtils.isNotBlank(synonymName)) {
                // Example: B2 = "AI/machine intelligence" adds two synonymentity rows and syn =
                // [{"n":noun,"s":"AI"},{"n":noun,"s":"machine intelligence"}]. split drops
                // trailing empty parts, so "AI/" gives one synonym, but a leading '/' yields an
                // empty first one.
                String[] synStr = synonymName.split("/");
                if (synStr.length > 0) {
                    DynamicObjectCollection lines = dataEntity.getDynamicObjectCollection("synonymentity");
                    EntityType subType = type.getAllEntities().get("synonymentity");
                    JSONArray synArr = new JSONArray();
                    for (String synonym : synStr) {
                        DynamicObject synonymRow = new DynamicObject(subType);
                        synonymRow.set("synonym",synonym);
                        lines.add(synonymRow);

                        JSONObject json = new JSONObject();
                        json.put("n", nounName);
                        json.put("s", synonym);
                        synArr.add(json);
                    }
                    describeObj.put("syn", synArr);
                }
            }
            // 子集
            String subsetName = (String) parseMap.get(subsetKey);
            if (StringUtils.isNotBlank(subsetName)) {
                // Subsets are handled like synonyms, filling subsetentity and the sub array.
                String[] subsetStr = subsetName.split("/");
                if (subsetStr.length > 0) {
                    DynamicObjectCollection lines = dataEntity.getDynamicObjectCollection("subsetentity");
                    EntityType subType = type.getAllEntities().get("subsetentity");
                    JSONArray subArr = new JSONArray();
                    for (String subset : subsetStr) {
                        DynamicObject subsetRow = new DynamicObject(subType);
                        subsetRow.set("subset",subset);
                        lines.add(subsetRow);

                        JSONObject json = new JSONObject();
                        // n-表示当前名词
                        json.put("n", nounName);
                        // s-子集名词
                        json.put("s", subset);
                        subArr.add(json);
                    }
                    describeObj.put("sub", subArr);
                }
            }
            dataEntity.set("number", generateKnlNumber(fileType, nId));
            dataEntity.set("status", "A");
            // 名词默认上传状态
            dataEntity.set("uploadstatus", "I");
            dataEntity.set("enable", "1");
            dataEntity.set("type", "noun");
            // 哈希
            dataEntity.set("filehash", fileHash);
            dataEntity.set("creator_id", currUserId);
            // 不启用OCR
            dataEntity.set("enableocr", false);
            // Group and org come from validateBeforeExecute and are the same for every noun of the
            // run. org_id is set only for a non-zero org.
            if (StringUtils.isNotBlank(groupId)) {
                dataEntity.set("group_id", groupId);
            }
            if (null != useOrgId && 0 != useOrgId) {
                dataEntity.set("org_id", useOrgId);
            }
            if (StringUtils.isNotBlank(content)) {
                // Holds only the syn and sub arrays whose columns had values; with neither, the
                // JSON is {}.
                dataEntity.set("inputcontent_tag", describeObj.toJSONString());
            }
            nmObjList.add(dataEntity);
        }
        // All rows of one file are saved in one call, so successCount counts files, not nouns. On
        // failure only the first error or validation message is kept.
        OperationResult result = OperationServiceHelper.executeOperate("save", entityNum, nmObjList.toArray(new DynamicObject[0]), option);
        boolean success = result.isSuccess();
        if (success) {
            successCount++;
        } else {
            List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
            if (!infos.isEmpty()) {
                errorInfos.add(infos.get(0).getMessage());
            }
        }
    }

    /**
     * 获取上传路径
     *
     * @param fileName 文件名称
     * @return String
     */
    private static String getKnlFileUploadPath(String fileName) {
        // Needs a request context with tenant and account ids. Each missing piece throws
        // KDBizException, which handleFileImport records as the file's error.
        RequestContext requestContext = RequestContext.get();
        if (null == requestContext) {
            throw new KDBizException(ResManager.loadKDString("上传失败：获取上下文失败。", "ImportNounTask_18", SYSTEM_TYPE, new Object[0]));
        }
        //求根路径
        String rootPath = System.getProperty("attachment.rootpath", "/");
        // Example: attachment.rootpath "att/" becomes "/att", so report.xlsx goes to
        // /att/<tenant>/<account>/<yyyyMMdd>/report.xlsx.
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        //求租户ID
        String tenantId = requestContext.getTenantId();
        if (StringUtils.isBlank(tenantId)) {
            throw new KDBizException(ResManager.loadKDString("上传失败：未获取到租户ID。", "ImportNounTask_19", SYSTEM_TYPE, new Object[0]));
        }
        //求数据中心ID
        String accountId = requestContext.getAccountId();
        if (StringUtils.isBlank(accountId)) {
            throw new KDBizException(ResManager.loadKDString("上传失败：未获取到数据中心ID。", "ImportNounTask_20", SYSTEM_TYPE, new Object[0]));
        }
        //求日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String formatDate = sdf.format(new Date());
        // 文件名合法性校验
        File pathFile = new File(fileName);
        // getName keeps only the last path segment, e.g. "docs/report.xlsx" becomes "report.xlsx".
        // A name that still holds "..", "/" or "\" afterwards is rejected.
        fileName = pathFile.getName();
        if (StringUtils.isBlank(fileName) || fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            throw new KDBizException("上传失败：文件名包含非法路径字符");
        }
        return rootPath + String.format("/%s/%s/%s/%s", tenantId, accountId, formatDate, fileName);
    }

    /**
     * 上传文档编号生成器
     *
     * @param fileType 文档类型
     * @param knlId    文档ID
     * @return String
     */
    private String generateKnlNumber(String fileType, Long knlId) {
        // fileType does not affect the result; id 123 gives NOUN-123.
        StringBuilder prefix = new StringBuilder();
        prefix.append("NOUN-").append(knlId);
        return prefix.toString();
    }
}
