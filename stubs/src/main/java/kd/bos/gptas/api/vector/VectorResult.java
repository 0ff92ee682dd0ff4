/* Stand-in of the platform's vector search hit: a chunk, its score and how the score was measured. */
package kd.bos.gptas.api.vector;

public class VectorResult {
    private final Chunk chunk;
    private final float score;
    private final String similarityType;

    public VectorResult(Chunk chunk, float score, String similarityType) {
        this.chunk = chunk;
        this.score = score;
        this.similarityType = similarityType;
    }

    public Chunk getChunk() { return chunk; }
    public float getScore() { return score; }
    public String getSimilarityType() { return similarityType; }
}
