/* Stand-in of the platform's configured embedding model (from a knowledge base's split config); usable as a map key. */
package kd.bos.gptas.api.vector;

public class DynamicEmbeddingModel extends EmbeddingModel {
    public DynamicEmbeddingModel(String serviceNumber, String modelName) {
        super(serviceNumber, modelName);
    }
}
