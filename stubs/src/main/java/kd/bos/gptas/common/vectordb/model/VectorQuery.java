/* Stand-in of the platform's vector query: query vector/text, topK and repository, chunk type, group and knowledge restrictions (empty = none). */
package kd.bos.gptas.common.vectordb.model;

import java.util.List;

public class VectorQuery {
    private List<String> repositoryIds;
    private List<Float> queryVector;
    private String queryText;
    private List<String> chunkTypes;
    private List<Long> groupIds;
    private List<Long> knowledgeIds;
    private int topK;

    public List<String> getRepositoryIds() { return repositoryIds; }
    public void setRepositoryIds(List<String> repositoryIds) { this.repositoryIds = repositoryIds; }
    public List<Float> getQueryVector() { return queryVector; }
    public void setQueryVector(List<Float> queryVector) { this.queryVector = queryVector; }
    public String getQueryText() { return queryText; }
    public void setQueryText(String queryText) { this.queryText = queryText; }
    public List<String> getChunkTypes() { return chunkTypes; }
    public void setChunkTypes(List<String> chunkTypes) { this.chunkTypes = chunkTypes; }
    public List<Long> getGroupIds() { return groupIds; }
    public void setGroupIds(List<Long> groupIds) { this.groupIds = groupIds; }
    public List<Long> getKnowledgeIds() { return knowledgeIds; }
    public void setKnowledgeIds(List<Long> knowledgeIds) { this.knowledgeIds = knowledgeIds; }
    public int getTopK() { return topK; }
    public void setTopK(int topK) { this.topK = topK; }
}
