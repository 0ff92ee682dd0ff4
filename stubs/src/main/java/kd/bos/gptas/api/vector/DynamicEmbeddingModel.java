/* Stand-in of the platform's configured embedding model (from a knowledge base's split config, or a
 * gai_model row: number, name, maxtoken); usable as a map key. None names no model. */
package kd.bos.gptas.api.vector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class DynamicEmbeddingModel extends EmbeddingModel {
    public static final DynamicEmbeddingModel None = new DynamicEmbeddingModel(null, null);
    private int maxToken;

    public DynamicEmbeddingModel(String serviceNumber, String modelName) {
        super(serviceNumber, modelName);
    }

    private DynamicEmbeddingModel(DynamicObject model) {
        this(model.getString("number"), model.getString("name"));
        maxToken = model.getInt("maxtoken");
    }

    /** The model stored as the gai_model row with this id. */
    public DynamicEmbeddingModel(Object modelId) {
        this(DataStore.loadById("gai_model", modelId));
    }

    /** The longest text, in tokens, the model embeds. */
    public int getMaxToken() {
        return maxToken;
    }
}
