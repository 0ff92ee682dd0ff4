/*
 * Vector service for knowledge-base indexes that stores through a single KMIndexStorePlugin. It
 * forces every entity or repository id to end in _index before delegating to VectorServiceImpl, so
 * callers may pass either the base entity number or the suffixed one.
 */
package kd.ai.km.management.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.VectorServiceImpl;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KMIndexServiceImpl extends VectorServiceImpl {
    private static final Log logger = LogFactory.getLog(KMIndexServiceImpl.class);

    @Deprecated
    public KMIndexServiceImpl(EmbeddingModel embeddingModel) {
        super(embeddingModel);
        this.setVectorStorePlugin(Collections.singletonList(new KMIndexStorePlugin()));

    }

    public KMIndexServiceImpl(DynamicEmbeddingModel embeddingModel) {
        super(embeddingModel);
        this.setVectorStorePlugin(Collections.singletonList(new KMIndexStorePlugin()));

    }

    /**
     * Appends the suffix only when it is missing: kmdoc becomes kmdoc_index and kmdoc_index stays
     * as is, so repeated calls never double it.
     */
    private String ensureEntityId(String entityId){
        if(!entityId.endsWith("_index")){
            return entityId + "_index";
        }
        return entityId;
    }

    @Override
    public void save(Chunk chunk) {
        // The chunk is changed in place, so the caller's Chunk keeps the suffixed id after the
        // call.
        chunk.setEntityId(ensureEntityId(chunk.getEntityId()));
        super.save(chunk);
    }

    @Override
    public List<VectorResult> searchByVector(VectorQuery query) {
        // A JSON round trip copies the query, so rewriting its repository ids leaves the caller's
        // query object unchanged.
        VectorQuery newQuery = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(query), VectorQuery.class);

        List<String> repositoryIdList = new ArrayList<>(16);
        for (String repositoryId : newQuery.getRepositoryIds()) {
            repositoryIdList.add(ensureEntityId(repositoryId));
        }
        newQuery.setRepositoryIds(repositoryIdList);
        return super.searchByVector(newQuery);
    }

    @Override
    public void save(String entityId, Long knowledgeId, Long chunkId, String content) {
        entityId = ensureEntityId(entityId);
        super.save(entityId, knowledgeId, chunkId, content);
    }

    @Override
    public boolean batchSave(String entityId, List<Chunk> chunks) {
        entityId = ensureEntityId(entityId);
        return super.batchSave(entityId, chunks);
    }

    @Override
    public void delete(String entityId, List<Long> chunkIds) {
        entityId = ensureEntityId(entityId);
        super.delete(entityId, chunkIds);
    }
}
