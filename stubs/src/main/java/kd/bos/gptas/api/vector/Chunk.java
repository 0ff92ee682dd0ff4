/* Stand-in of the platform's vector chunk: one stored piece of a knowledge record with its type, group and texts; a bean for JSON. */
package kd.bos.gptas.api.vector;

public class Chunk {
    private Long id;
    private String entityId;
    private Long knowledgeId;
    private String content;
    private String extendContent;
    private String chunkType;
    private int chunkSeq;
    private Long groupId;

    public Chunk() {
    }

    public Chunk(Long id, String entityId, Long knowledgeId, String content) {
        this.id = id;
        this.entityId = entityId;
        this.knowledgeId = knowledgeId;
        this.content = content;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public Long getKnowledgeId() { return knowledgeId; }
    public void setKnowledgeId(Long knowledgeId) { this.knowledgeId = knowledgeId; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getExtendContent() { return extendContent; }
    public void setExtendContent(String extendContent) { this.extendContent = extendContent; }
    public String getChunkType() { return chunkType; }
    public void setChunkType(String chunkType) { this.chunkType = chunkType; }
    public int getChunkSeq() { return chunkSeq; }
    public void setChunkSeq(int chunkSeq) { this.chunkSeq = chunkSeq; }
    public Long getGroupId() { return groupId; }
    public void setGroupId(Long groupId) { this.groupId = groupId; }
}
