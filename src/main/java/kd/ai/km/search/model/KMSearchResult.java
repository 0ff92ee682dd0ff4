/* One hit of a knowledge search: the chunk found, its similarity and the file, record and base it comes from. */
package kd.ai.km.search.model;

/**
 * 知识检索结果
 */
public class KMSearchResult {
    /**
     * The boxed Long and Integer fields stay null until their setters are called, so code that
     * unboxes them must check first; similarity and needCached are primitives and read as 0.0 and
     * false when never set.
     */
    private Long businessId;
    private String chunk;
    private Long chunkId;
    private String entityID;
    private String extendContent;
    private Long fileId;
    private String fileName;
    private String filePath;
    /**
     * The size is kept as text rather than a number, so no arithmetic or unit conversion happens
     * here, and any formatting comes from the caller that sets it.
     */
    private String fileSize;
    private String fileType;
    private boolean needCached;
    private Integer order;
    private Integer pageNum;
    private Long repoId;
    /**
     * Holds whatever score the setter receives; no range is checked here.
     */
    private double similarity;
    private String source;
    private String title;
    private String url;

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public Long getChunkId() {
        return chunkId;
    }

    public void setChunkId(Long chunkId) {
        this.chunkId = chunkId;
    }

    public String getEntityID() {
        return entityID;
    }

    public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    public String getExtendContent() {
        return extendContent;
    }

    public void setExtendContent(String extendContent) {
        this.extendContent = extendContent;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * The is prefix follows the bean convention for a boolean, so bean and JSON tools see the
     * property as needCached.
     */
    public boolean isNeedCached() {
        return needCached;
    }

    public void setNeedCached(boolean needCached) {
        this.needCached = needCached;
    }

    /**
     * May return null; assigning the result to an int throws NullPointerException.
     */
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    /**
     * An unset score reads as 0.0 and cannot be told apart from a real score of zero.
     */
    public double getSimilarity() {
        return similarity;
    }

    public void setSimilarity(double similarity) {
        this.similarity = similarity;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
