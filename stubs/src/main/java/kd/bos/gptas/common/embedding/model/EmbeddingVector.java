/* Stand-in of the platform's embedding result: the vector of one text. */
package kd.bos.gptas.common.embedding.model;

import java.util.List;

public class EmbeddingVector {
    private final List<Float> vector;

    public EmbeddingVector(List<Float> vector) {
        this.vector = vector;
    }

    public List<Float> getVector() { return vector; }
}
