/* Stand-in of the platform's knowledge vector service: the vector service over knowledge-form repositories. */
package kd.bos.gptas.kmbase.service;

import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.VectorServiceImpl;

public class KnowledgeVectorServiceImpl extends VectorServiceImpl {
    public KnowledgeVectorServiceImpl(DynamicEmbeddingModel model) {
        super(model);
    }
}
