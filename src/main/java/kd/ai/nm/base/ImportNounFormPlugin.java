/*
 * Collects spreadsheet files into the grid entryentity and then launches a background import job
 * for them; the files arrive either directly or packed in zip archives. Each upload event first
 * refreshes the name-length limit, the allowed types and the known hash-to-name pairs. It then
 * sends every file through loadSingleFileInfo or loadZipFileInfos, which measure the size, compute
 * a SHA-256 hash, reject duplicate or oversized files and append accepted ones as rows. Rejections
 * gather in importErrorInfos and are shown together, and accepted names go into existFileNames so
 * later rows get numbered suffixes. On OK, the rows become job parameters and are dispatched to
 * ImportNounTask with a close callback to the list plugin.
 */
package kd.ai.nm.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.kmbase.utils.KnowledgeUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类描述：批量导入专有名词
 */
public class ImportNounFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Logger log = LoggerFactory.getLogger(ImportNounFormPlugin.class);

    // 系统自定义标识
    private static final String SYSTEM = "ai-km";

    // 按钮
    private static final String BTN_OK = "btnok";

    // 属性
    private static final String PROP_CREATE_ORG = "createorg";

    // 自定义参数
    private static final String PARAM_USEORG = "useOrg";

    // 回调标识
    private static final String CALLBACK_TASK_IMPORT_NOUN = "taskImportnoun";

    /**
     * Empty until afterUpload replaces it with the fixed xls/xlsx list, so the loaders depend on
     * afterUpload having run first.
     */
    private List<String> fileTypeList = new ArrayList<>(10);

    /**
     * Starts at 200 and is recomputed on every upload from the target entity's name property.
     */
    private int nameMaxLenth = 200;
    /**
     * Maps a SHA-256 hex hash to every file name already known for that content, from stored
     * records, earlier grid rows and files accepted in the current upload.
     */
    private Map<String, Set<String>> existFileHashNameMap = new HashMap<>(16);

    // hash字段标识
    private static final String PROP_FILE_HASH = "filehash";

    // 当前导入同名文件名集合
    private final Set<String> existFileNames = new HashSet<>(16);

    // 导入错误信息
    private final List<String> importErrorInfos = new ArrayList<>(10);

    // <zip包Url, zip包名>
    private Map<String, String> zipFileUrlNameMap = new HashMap<>(16);

    // 最大上传文件大小(100M)
    private static final int UPLOAD_FILE_MAX_SIZE = 100 * 1024 * 1024;

    /**
     * Shared by all instances of the form; uploaded files and zip archives are read back from it
     * by URL.
     */
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    @Override
    public void registerListener(EventObject e) {
        // Registering btnok lets beforeClick veto the click before click dispatches the job; the
        // upload listener routes finished uploads to afterUpload.
        this.addClickListeners(new String[]{BTN_OK});
        Button btnUpload = this.getControl("btn_upload");
        btnUpload.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 设置上传提示文本
        this.getModel().setValue("uploadtips", ResManager.loadKDString(
                "支持上传以下文件类型：XLS、XLSX文件。", "ImportNounFormPlugin_1", SYSTEM));
        // 设置默认创建组织
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String useOrg = fsp.getCustomParam(PARAM_USEORG);
        if (StringUtils.isNotBlank(useOrg)) {
            // The custom parameter carries the organisation id as text; Long.parseLong throws
            // NumberFormatException if it is not numeric.
            this.getModel().setValue(PROP_CREATE_ORG, Long.parseLong(useOrg));
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if (BTN_OK.equals(key)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Cancelling here stops the click event, so dispatchImportNounTask is never
                // reached with an empty grid.
                if (entryEntity.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "未获取到有效文件，请检查上传文件。",
                            "ImportNounFormPlugin_2", SYSTEM));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // 没获取到文件信息,则认为文件服务器出问题
        if (evt == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "文件上传失败，请确认文件服务器zk配置是否正确。",
                    "ImportNounFormPlugin_3", SYSTEM));
            return;
        }
        // Urls and names are parallel arrays paired by index, so names must be at least as long as
        // urls.
        Object[] urls = evt.getUrls();
        Object[] fileNames = evt.getNames();
        if (urls == null || fileNames == null) { // 如果urls或者fileNames为null，则任务为空
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "文件上传失败，请确认文件服务器zk配置是否正确。",
                    "ImportNounFormPlugin_3", SYSTEM));
            return;
        }
        // 文件url与名称，一一对应(此时有可能为空)
        Map<String, String> fileUrlNameMap = new HashMap<>(urls.length);
        for (int i = 0; i < urls.length; i++) {
            // Pairs with a blank url or name are dropped; a repeated URL keeps the last name seen.
            if (StringUtils.isNotBlank(urls[i]) && StringUtils.isNotBlank(fileNames[i])) {
                fileUrlNameMap.put(urls[i].toString(), fileNames[i].toString());
            }
        }

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = fsp.getCustomParam("entityNumber");
        // 计算当前实体名称最大长度
        this.nameMaxLenth = getEntityNameMaxLenth(entityNumber);
        final String[] types = {"xls", "XLS", "xlsx", "XLSX"};
        this.fileTypeList = Arrays.asList(types);
        // 判断素材文件重复：sha-256算法识别重复的：文件内容相同但名称不同，名称相同但文件内容不同。
        existFileHashNameMap = getExistFileHashNameMap(entityNumber);
        // 遍历urls，批量填充附件信息，
        batchFillFileInfoEntry(fileUrlNameMap);
        // 有导入失败的文件，则弹窗提示，终止上传
        if (!importErrorInfos.isEmpty()) {
            String title = ResManager.loadKDString("存在上传失败的知识。",
                    "ImportNounFormPlugin_7", SYSTEM);
            this.getView().showMessage(title, String.join("\n", importErrorInfos),
                    MessageTypes.Default);
            return;
        }
        // 没有合法文件，则给出提示信息
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未获取到有效文件，请检查上传文件。",
                    "ImportNounFormPlugin_2", SYSTEM));
        }
    }

    /**
     * 计算当前实体名称最大长度
     *
     * @param entityNumber 实体标识
     * @return 最大长度
     */
    private int getEntityNameMaxLenth(String entityNumber) {
        // 默认最大长度200
        int nameMaxLenth = 200;
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicProperty nameProp = (DynamicProperty) entityType.getProperty("name");
        // Only a multi-language text name property supplies a limit; any other property type keeps
        // the default of 200.
        if (nameProp instanceof MuliLangTextProp) {
            nameMaxLenth = ((MuliLangTextProp) nameProp).getMaxLenth();
        }
        return nameMaxLenth;
    }

    /**
     * 查询现存的所有附件Hash与名称
     * @param entityNumber 实体标识
     * @return 映射：hash值为key，名称为value(Set)
     */
    private Map<String, Set<String>> getExistFileHashNameMap(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return new HashMap<>(0);
        }
        // Excludes records whose hash is null, a single space or empty, so only hashed records
        // take part in the duplicate check.
        QFilter knlFilter = new QFilter(PROP_FILE_HASH, "is not null", 0);
        knlFilter.and(PROP_FILE_HASH, "!=", " ");
        knlFilter.and(PROP_FILE_HASH, "!=", "");
        DynamicObjectCollection knlDatas = QueryServiceHelper.query(entityNumber, "id,filehash", new QFilter[]{knlFilter});
        if (null == knlDatas) {
            return new HashMap<>(0);
        }
        // Builds a record id to hash map; its key set then restricts the attachment query to those
        // records.
        Map<String, String> knlIdHashMap = knlDatas.stream().collect(Collectors.toMap(k -> k.getString("id"), k -> k.getString(PROP_FILE_HASH)));
        QFilter attachmentFilter = new QFilter("fbilltype", "=", entityNumber);
        attachmentFilter.and("finterid", "in", knlIdHashMap.keySet());
        DynamicObjectCollection attachmentInfos = QueryServiceHelper.query("bos_attachment", "finterid,fattachmentname", new QFilter[]{attachmentFilter});
        Map<String, Set<String>> resultMap = new HashMap<>(attachmentInfos.size());
        for (DynamicObject attachmentInfo : attachmentInfos) {
            String knlId = attachmentInfo.getString("finterid");
            String fileHash = knlIdHashMap.get(knlId);
            String fileName = attachmentInfo.getString("fattachmentname");
            // Groups attachment names by hash; for example, two records sharing hash h with
            // attachments a.xlsx and b.xlsx give {h: {a.xlsx, b.xlsx}}.
            resultMap.computeIfAbsent(fileHash, k -> new HashSet<>()).add(fileName);
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.isEmpty()) {
            return resultMap;
        }
        // Adds rows from earlier uploads in this dialog, so uploading the same file twice before
        // pressing OK is also detected.
        for (DynamicObject obj : entryEntity) {
            resultMap.computeIfAbsent(obj.getString(PROP_FILE_HASH), k -> new HashSet<>()).add(obj.getString("filename"));
        }
        return resultMap;
    }

    /**
     * 批量填充上传文件信息分录
     * @param fileUrlNameMap 待批量处理的origin文件url与name映射
     */
    private void batchFillFileInfoEntry(Map<String, String> fileUrlNameMap) {
        for (Map.Entry<String, String> entry : fileUrlNameMap.entrySet()) {
            String fileUrl = entry.getKey();
            String fileName = entry.getValue();
            int suffixIndex = fileName.lastIndexOf(".");
            // Names without a dot, or whose only dot is the first character, are skipped silently
            // with no error entry.
            if (suffixIndex <= 0) {
                continue;
            }
            String fileType = fileName.substring(suffixIndex + 1);
            try {
                // Zip is tested before the type list, so archives are expanded even though the
                // upload tip names only XLS and XLSX.
                if ("zip".equalsIgnoreCase(fileType)) {
                    loadZipFileInfos(fileName, fileUrl);
                } else if (fileTypeList.contains(fileType.toLowerCase())) {
                    loadSingleFileInfo(fileName, fileType, fileUrl);
                }
            } catch (IOException e) {
                log.error(fileName, e);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("获取文件信息失败：%s",
                        "ImportNounFormPlugin_8", SYSTEM), e.getMessage()));
            }
        }
    }

    /**
     * load zip压缩包中excel文件信息
     * @param zipFileName zip包名
     * @param zipUrl      zip包url
     */
    private void loadZipFileInfos(String zipFileName, String zipUrl) {
        // zip包内合法的文件数
        int availableFileCount = 0;
        // Try-with-resources closes both streams. An IOException here ends the archive walk and is
        // shown to the user, but rows already added for earlier entries remain.
        try (InputStream inputStream = tempFileCache.getInputStream(zipUrl);
             ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(inputStream)) {
            ZipArchiveEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextZipEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    continue;
                }
                // 文件夹下的文件相对路径,其中Windows路径为\分隔符，Linux路径为/分隔符
                String relativePath = zipEntry.getName().contains("?") ?
                        new String(zipEntry.getRawName(), "GBK") : zipEntry.getName();
                // 过滤MacOS系统生成的需要过滤的文件夹
                if (relativePath.startsWith("__MACOSX")) {
                    continue;
                }
                // 跳过无后缀命名的文件
                int suffixIndex = relativePath.lastIndexOf(".");
                // Unlike the top-level check, a leading dot is accepted here; only names with no
                // dot at all are skipped.
                if (suffixIndex < 0) {
                    continue;
                }
                // 截取文件类型
                String fileType = relativePath.substring(relativePath.lastIndexOf(".") + 1);
                // 非支持的文件格式直接过滤掉
                if (!fileTypeList.contains(fileType.toLowerCase())) {
                    continue;
                }
                // 从文件的相对路径中截取文件名称
                String fileName = getFileNameByRelativePath(relativePath, fileType);
                // 定义获取文件长度，文件hash等的输入流
                InputStream copyInputStream = KnowledgeUtils.copyInputStream(zipInputStream);
                // 计算当前文件hash值，用于文件系统级别的去重判断
                String fileHash = getFileHashByInputStream(copyInputStream);
                // 文件hash对比，判断是否存在同内容文件
                if (!validateDuplicateFile(fileHash, fileName)) {
                    importErrorInfos.add(String.format(ResManager.loadKDString(
                            "[%s]与内容已存在，请勿重复上传。",
                            "ImportNounFormPlugin_9", SYSTEM),
                            fileName));
                    continue;
                }
                // 文件大小大于100M就放入上传失败的集合里处理
                int fileSize = getFileSize(copyInputStream);
                if (fileSize > UPLOAD_FILE_MAX_SIZE) {
                    // 文件大小超过100M
                    importErrorInfos.add(relativePath + ResManager.loadKDString("文件大小超过100M。", "ImportNounFormPlugin_6", SYSTEM));
                    continue;
                }
                // 解析文件能到这，说明当期文件合法，创建一行存储该文件信息
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                // 处理同名文件后缀
                fileName = getFileNameWithoutDuplicate(fileName, fileType);
                this.getModel().setValue("filename", fileName, rowIndex);
                this.getModel().setValue("filetype", fileType, rowIndex);
                this.getModel().setValue("relativepath", relativePath, rowIndex);
                this.getModel().setValue("formatsize", KnowledgeUtils.getFileSizeFormat(fileSize), rowIndex);
                this.getModel().setValue("filesize", fileSize, rowIndex);
                this.getModel().setValue("url", zipUrl, rowIndex);
                this.getModel().setValue("uploadtype", "zip", rowIndex);
                this.getModel().setValue("uploaddate", new Date(), rowIndex);
                this.getModel().setValue(PROP_FILE_HASH, fileHash, rowIndex);
                // 添加当前文件的hash与名称，用于后续同批次文件的重复检查（hash值相同，但名称不同）
                existFileHashNameMap.computeIfAbsent(fileHash, k -> new HashSet<>()).add(fileName);
                availableFileCount++;
            }
        } catch (IOException e) {
            log.error(zipFileName + "：" + e);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("获取文件信息失败：%s",
                    "ImportNounFormPlugin_8", SYSTEM), e.getMessage()));
        }
        // An archive is passed to the task in zipFileNames only when at least one of its entries
        // became a row.
        if (availableFileCount > 0) {
            zipFileUrlNameMap.put(zipUrl, zipFileName);
        }
    }

    /**
     * 根据文件相对路径获取文件名称
     * @param relativePath 文件相对路径
     * @param fileType 文件类型
     * @return 文件名称，不能超过实体的名称最大长度
     */
    private String getFileNameByRelativePath(String relativePath, String fileType) {
        // 当前文件无后缀的名称
        String result = relativePath.substring(0, relativePath.length() - fileType.length() - 1);
        // 处理操作系统差异
        result = result.replace("/", File.separator).replace("\\", File.separator);
        if (result.contains(File.separator)) {
            result = result.substring(result.lastIndexOf(File.separator) + 1);
        }
        // With a limit of 200 and type xlsx, the base is cut to 200-4-5=191 characters, giving at
        // most 196 with the extension.
        if (result.length() > this.nameMaxLenth - fileType.length() - 5) {
            result = result.substring(0, this.nameMaxLenth - fileType.length() - 5);
        }
        return result + "." + fileType;
    }

    /**
     * 根据文件流计算hash值
     * @param in 文件流
     * @return 文件的hash值
     */
    private String getFileHashByInputStream(InputStream in) {
        String fileHash = "";
        try {
            // 计算当前文件hash
            fileHash = DigestUtils.sha256Hex(in);
            // The stream is reset so the caller can read it again; on IOException the failure is
            // logged and an empty string is returned.
            in.reset();
        } catch (IOException e) {
            log.error("calculate file hash failed: " + e.getMessage());
        }
        return fileHash;
    }

    /**
     * 获取文件名称，处理同名文件，加括号(1)、(2)、(3)、(4)......
     * @param fileName 文件名称
     * @param fileType 文件类型
     * @return 处理同名文件后的名称
     */
    private String getFileNameWithoutDuplicate(String fileName, String fileType) {
        // 当前文件名称是否存在，不存在加入集合中
        if (existFileNames.add(fileName)) {
            // Set.add returns false when the name is already present, which sends duplicates into
            // the suffix loop.
            return fileName;
        }
        // 文件已存在，则对文件名称中的后缀进行处理
        int count = 1;
        // 当前文件无后缀的名称
        String fileNameWithoutSuffix = fileName.substring(0, fileName.length() - fileType.length() - 1);
        String tempFileName = fileName;
        // Tries name(1), name(2) and so on; if a.xlsx and a(1).xlsx are taken, the result is
        // a(2).xlsx.
        while (existFileNames.contains(tempFileName)) {
            tempFileName = fileNameWithoutSuffix + "(" + count + ")." + fileType;
            count++;
        }
        existFileNames.add(tempFileName);
        return tempFileName;
    }

    /**
     * 校验重复文件之能文件hash重复校验
     * @param fileHash 文件hash
     * @param fileName 文件名称
     * @return 是否可以导入当前文件
     */
    private boolean validateDuplicateFile(String fileHash, String fileName) {
        // hash映射为空，证明当前实体不存在hash值，无需校验
        if (existFileHashNameMap.isEmpty()) {
            // No hashed content is known yet, so every file is accepted.
            return true;
        }
        // 不存在：直接返回true，代表可导入
        if (existFileHashNameMap.containsKey(fileHash)) {
            // 存在：名称相同，返回false
            Set<String> namesWithSameHash = existFileHashNameMap.get(fileHash);
            // A file is rejected only when both hash and name match a known file; the same content
            // under a new name is accepted.
            return !namesWithSameHash.contains(fileName);
        }
        return true;
    }

    /**
     * 获取文件大小
     * @param inputStream 文件流
     * @return 文件大小(int)
     */
    private int getFileSize(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int readCount;
        int fileSize = 0;
        // Counts bytes by reading to the end, so the stream is left exhausted and must be reset
        // before any further read.
        while ((readCount = inputStream.read(buffer)) != -1) {
            fileSize += readCount;
        }
        return fileSize;
    }

    /**
     * load非zip单个文件信息
     * @param fileName 文件名称（origin）
     * @param fileType 文件类型
     * @param fileUrl  文件url
     * @throws IOException IO异常
     */
    private void loadSingleFileInfo(String fileName, String fileType, String fileUrl)
            throws IOException {
        // 定义获取文件长度，文件hash等的输入流
        InputStream inputStream = KnowledgeUtils.copyInputStream(tempFileCache.getInputStream(fileUrl));
        // 文件大小大于100M就放入上传失败的集合里处理
        int fileSize = getFileSize(inputStream);
        if (fileSize > UPLOAD_FILE_MAX_SIZE) {
            importErrorInfos.add(fileName + ResManager.loadKDString("：文件大小超过100M。", "ImportNounFormPlugin_10", SYSTEM));
            return;
        }
        // 重置输入流，读指针指向文件开头
        inputStream.reset();
        // 计算当前文件hash值，用于文件系统级别的去重判断
        String fileHash = getFileHashByInputStream(inputStream);
        // 文件hash对比，判断是否存在同内容文件
        if (!validateDuplicateFile(fileHash, fileName)) {
            importErrorInfos.add(String.format(ResManager.loadKDString(
                    "[%s]与内容已存在，请勿重复上传。",
                    "ImportNounFormPlugin_9", SYSTEM),
                    fileName));
            return;
        }
        // 解析文件能到这，说明当期文件合法，创建一行存储该文件信息
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        // 处理当前文件是否存在同名问题
        this.getModel().setValue("filename", getFileNameWithoutDuplicate(fileName, fileType), rowIndex);
        this.getModel().setValue("filetype", fileType, rowIndex);
        this.getModel().setValue("formatsize", KnowledgeUtils.getFileSizeFormat(fileSize), rowIndex);
        this.getModel().setValue("filesize", fileSize, rowIndex);
        this.getModel().setValue("url", fileUrl, rowIndex);
        // common marks a directly uploaded file; the task can tell it from zip rows, whose url
        // points at an archive.
        this.getModel().setValue("uploadtype", "common", rowIndex);
        this.getModel().setValue("relativepath", fileName, rowIndex);
        this.getModel().setValue("uploaddate", new Date(), rowIndex);
        this.getModel().setValue(PROP_FILE_HASH, fileHash, rowIndex);
        // 添加当前文件的hash与名称，用于后续同批次文件的重复检查（hash值相同，但名称不同）
        existFileHashNameMap.computeIfAbsent(fileHash, k -> new HashSet<>()).add(fileName);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            // 点击导入发起批量导入任务
            if (BTN_OK.equals(key)) {
                // 获取上传文件信息
                dispatchImportNounTask();
            }
        }
    }

    /**
     * 发起导入专有名词任务
     */
    private void dispatchImportNounTask() {
        // 如果文件为空不处理
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // This repeats the beforeClick guard, so an empty grid never reaches job creation.
        if (entryEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "未获取到文件信息，请重新上传。",
                    "ImportNounFormPlugin_4", SYSTEM));
            return;
        }
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = fsp.getCustomParam("entityNumber");
        // 获取实体数据类型
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The job runs under the application that owns the target entity.
        String appId = entityType.getAppId();
        JobInfo jobInfo = new JobInfo();
        // 应用id
        jobInfo.setAppId(appId);
        // 执行人
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // 运行方式，立即执行
        jobInfo.setJobType(JobType.REALTIME);
        // 任务名称：实体名称-当前表单标题
        LocaleString jobName = new LocaleString(
                entityType.getDisplayName().getLocaleValue() + "-" + fsp.getFormConfig().getCaption().getLocaleValue());
        jobInfo.setName(jobName.toString());
        // 任务编号。使用实体标识+importKnlJob
        jobInfo.setNumber(entityNumber + "_importKnlJob");
        // 设置任务的唯一标识
        jobInfo.setId(ID.genStringId());
        // 指定任务执行类
        jobInfo.setTaskClassname("kd.ai.nm.base.ImportNounTask");
        // 当前用户语言环境
        jobInfo.setRunByLang(RequestContext.get().getLang());
        // 任务参数
        Map<String, Object> params = new HashMap<>(16);
        // 导入的文件
        params.put("fileInfos", getAllUploadFileInfos(entryEntity));
        // 发送解析zip任务
        if (!zipFileUrlNameMap.isEmpty()) {
            params.put("zipFileNames", zipFileUrlNameMap);
        }
        // 导入实体
        params.put("entityNumber", entityNumber);

        // 分组id
        Object groupId = fsp.getCustomParam("groupId");
        if (null != groupId) {
            params.put("groupId", groupId);
        }

        // 存储使用组织
        Object createOrg = this.getModel().getValue(PROP_CREATE_ORG);
        // The organisation chosen on the form takes precedence, and its primary key is sent;
        // otherwise the raw custom parameter is used if it is not blank.
        if (null != createOrg) {
            params.put(PARAM_USEORG, ((DynamicObject) createOrg).getPkValue());
        } else {
            Object useOrg = fsp.getCustomParam(PARAM_USEORG);
            if (StringUtils.isNotBlank(useOrg)) {
                params.put(PARAM_USEORG, useOrg);
            }
        }
        // 放入参数
        jobInfo.setParams(params);
        // 创建一个回调对象，回调插件是专有名词插件，名称：taskImportnoun
        CloseCallBack closeCallBack = new CloseCallBack("kd.ai.nm.base.NMBaseListPlugin",
                CALLBACK_TASK_IMPORT_NOUN);
        // 提前初始化父视图。
        IFormView parentView = this.getView().getParentView();
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // 执行任务的窗口标题
        jobFormInfo.setCaption(ResManager.loadKDString("任务执行进度", "ImportNounFormPlugin_5", SYSTEM));
        // 是否能后台运行
        jobFormInfo.setCanBackground(Boolean.TRUE);
        // 是否能停止任务
        jobFormInfo.setCanStop(Boolean.TRUE);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 任务点击处理类
        jobFormInfo.setClickClassName("kd.bos.gptas.kmbase.knowledge.ImportKnowledgeTaskClick");
        // 发起任务
        JobForm.dispatch(jobFormInfo, parentView);
        // 点击确定后给父窗口发送行为，刷新列表
        this.getView().sendFormAction(parentView);
        // 关闭导入知识窗口
        this.getView().close();
    }

    /**
     * 获取所有上传文件信息。名称，文件类型，大小，url，上传类型（压缩文件或者单文件）
     * @param doc 上传文件信息分录
     * @return 所有非重复的上传文件信息
     */
    private List<Map<String, String>> getAllUploadFileInfos(DynamicObjectCollection doc) {
        // Builds one string map per row; filesize is sent as text via getString.
        List<Map<String, String>> fileInfos = new ArrayList<>(doc.size());
        for (DynamicObject obj : doc) {
            Map<String, String> fileInfo = new HashMap<>(6);
            // 文件名称
            fileInfo.put("filename", obj.getString("filename"));
            // 文件url
            fileInfo.put("url", obj.getString("url"));
            // 文件类型
            fileInfo.put("filetype", obj.getString("filetype"));
            // 文件大小(单位：字节)
            fileInfo.put("filesize", obj.getString("filesize"));
            // 上传类型，待处理zip，单文件等
            fileInfo.put("uploadtype", obj.getString("uploadtype"));
            // zip包下目录结构（文件从zip解析出来，放相对路径）
            fileInfo.put("relativepath", obj.getString("relativepath"));
            // hash值
            fileInfo.put(PROP_FILE_HASH, obj.getString(PROP_FILE_HASH));
            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }
}
