/* Stand-in of the platform's embedding model: the vector service number and the model name; equal models share vectors. */
package kd.bos.gptas.api.vector;

import java.util.Objects;

public class EmbeddingModel {
    private final String serviceNumber;
    private final String modelName;

    public EmbeddingModel(String serviceNumber, String modelName) {
        this.serviceNumber = serviceNumber;
        this.modelName = modelName;
    }

    public String getServiceNumber() { return serviceNumber; }
    public String getModelName() { return modelName; }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmbeddingModel && Objects.equals(serviceNumber, ((EmbeddingModel) o).serviceNumber)
                && Objects.equals(modelName, ((EmbeddingModel) o).modelName);
    }

    @Override
    public int hashCode() { return Objects.hash(serviceNumber, modelName); }

    @Override
    public String toString() { return serviceNumber + "." + modelName; }
}
