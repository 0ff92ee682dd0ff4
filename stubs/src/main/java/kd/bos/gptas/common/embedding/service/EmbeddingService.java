/* Stand-in of the platform's embedding service: turns a text into a vector. */
package kd.bos.gptas.common.embedding.service;

import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public interface EmbeddingService {
    EmbeddingVector embed(String text);
}
