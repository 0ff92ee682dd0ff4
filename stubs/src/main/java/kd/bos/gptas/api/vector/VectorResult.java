/* Stand-in of the platform's vector search hit: a chunk, its score and how the score was measured; a bean for JSON. */
package kd.bos.gptas.api.vector;

public class VectorResult {
    private Chunk chunk;
    private float score;
    private String similarityType;

    public VectorResult() {
    }

    public VectorResult(Chunk chunk, float score, String similarityType) {
        this.chunk = chunk;
        this.score = score;
        this.similarityType = similarityType;
    }

    public Chunk getChunk() { return chunk; }
    public void setChunk(Chunk chunk) { this.chunk = chunk; }
    public float getScore() { return score; }
    public void setScore(float score) { this.score = score; }
    public String getSimilarityType() { return similarityType; }
    public void setSimilarityType(String similarityType) { this.similarityType = similarityType; }
}
