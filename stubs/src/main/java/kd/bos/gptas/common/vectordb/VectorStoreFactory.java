/* Stand-in of the platform's vector store factory: the configured store's capabilities are the
 * host.properties flags vectorstore.vector and vectorstore.fulltext (the in-memory store here
 * ranks by vectors and has no full-text index). */
package kd.bos.gptas.common.vectordb;

import kd.bos.context.RequestContext;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.vectordb.service.VectorStoreFeature;

public class VectorStoreFactory {
    public static VectorStoreFeature create(DynamicEmbeddingModel model) {
        boolean vector = Boolean.parseBoolean(RequestContext.getProperty("vectorstore.vector"));
        boolean fullText = Boolean.parseBoolean(RequestContext.getProperty("vectorstore.fulltext"));
        return new VectorStoreFeature() {
            @Override
            public boolean supportVector() {
                return vector;
            }

            @Override
            public boolean supportFullText() {
                return fullText;
            }
        };
    }
}
