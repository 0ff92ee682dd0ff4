/* Stand-in of the platform's vector store plug-in: hooks a vector service calls on save, search and delete. */
package kd.bos.gptas.common.vectordb;

import java.util.List;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorQuery;

public interface VectorStorePlugin {
    /** Before the chunks are embedded and stored in the repository; may change them. */
    default void beforeSave(String repositoryId, List<Chunk> chunks) {
    }

    /** After a search, with its ranked hits; may change the list. */
    default void afterSearch(VectorQuery query, List<VectorResult> results) {
    }

    /** Before the chunks with these ids are removed from the repository. */
    default void beforeDelete(String repositoryId, List<Long> chunkIds) {
    }
}
