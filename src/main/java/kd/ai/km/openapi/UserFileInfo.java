/*
 * One upload status entry: the file id (also the record id), the group number it was sent for,
 * the file's name, size and type, its status (A running, E failed, C done) and error message, and
 * when it was created.
 */
package kd.ai.km.openapi;

public class UserFileInfo {
    private Long fileId;
    private String userId;
    private String fileName;
    private long fileSize;
    private String fileType;
    private String status;
    private String errorMsg;
    private long createdTime;

    public static UserFileInfo newCacheUserInfo() {
        UserFileInfo info = new UserFileInfo();
        info.setCreatedTime(System.currentTimeMillis());
        return info;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}
