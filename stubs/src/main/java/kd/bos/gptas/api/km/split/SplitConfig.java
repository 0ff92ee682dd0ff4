/* Stand-in of the platform's split config of a knowledge form (a bos_knl_kmconfig row): vectors, index, model, chunk size. */
package kd.bos.gptas.api.km.split;

import kd.bos.gptas.api.vector.DynamicEmbeddingModel;

public class SplitConfig {
    private final String formId;
    private final boolean enableVector;
    private final boolean enableIndex;
    private final DynamicEmbeddingModel dynamicEmbeddingModel;
    private final int chunkSize;

    public SplitConfig(String formId, boolean enableVector, boolean enableIndex, DynamicEmbeddingModel model, int chunkSize) {
        this.formId = formId;
        this.enableVector = enableVector;
        this.enableIndex = enableIndex;
        this.dynamicEmbeddingModel = model;
        this.chunkSize = chunkSize;
    }

    public String getFormId() { return formId; }
    public boolean isEnableVector() { return enableVector; }
    public boolean isEnableIndex() { return enableIndex; }
    public DynamicEmbeddingModel getDynamicEmbeddingModel() { return dynamicEmbeddingModel; }
    public int getChunkSize() { return chunkSize; }
}
