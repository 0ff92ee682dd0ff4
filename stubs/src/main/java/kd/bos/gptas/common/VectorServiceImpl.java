/* Stand-in of the platform's vector service: chunks are embedded with the local embedding and kept
 * in memory, in one static map per repository (entity) id keyed by chunk id; searches rank by
 * cosine within the query's repository, chunk type, group and knowledge-id restrictions and keep
 * topK. Plug-ins set through setVectorStorePlugin are called on save, search and delete.
 */
package kd.bos.gptas.common;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.SimilarityType;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.gptas.common.vectordb.VectorStorePlugin;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VectorServiceImpl {
    private static final Log log = LogFactory.getLog(VectorServiceImpl.class);
    private static final Map<String, Map<Long, Stored>> STORE = new ConcurrentHashMap<>();

    private record Stored(Chunk chunk, List<Float> vector) {
    }

    private final EmbeddingModel model;
    private List<? extends VectorStorePlugin> plugins = Collections.emptyList();
    private final List<Consumer<Integer>> listeners = new ArrayList<>();

    public VectorServiceImpl(EmbeddingModel model) {
        this.model = model;
    }

    public void setVectorStorePlugin(List<? extends VectorStorePlugin> plugins) {
        this.plugins = plugins == null ? Collections.emptyList() : plugins;
    }

    /** The listener gets the number of chunks stored by each successful save. */
    public void addEmbeddingCompleteListener(Consumer<Integer> listener) {
        listeners.add(listener);
    }

    public void save(Chunk chunk) {
        if (!batchSave(chunk.getEntityId(), new ArrayList<>(List.of(chunk)))) {
            throw new KDBizException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR.toErrorCode());
        }
    }

    public void save(String entityId, Long knowledgeId, Long chunkId, String content) {
        Chunk chunk = new Chunk(chunkId, entityId, knowledgeId, content);
        chunk.setChunkType("TEXT");
        save(chunk);
    }

    public boolean batchSave(String entityId, List<Chunk> chunks) {
        try {
            plugins.forEach(p -> p.beforeSave(entityId, chunks));
            Map<Long, Stored> repo = STORE.computeIfAbsent(entityId, k -> new ConcurrentHashMap<>());
            for (Chunk chunk : chunks) {
                chunk.setEntityId(entityId);
                repo.put(chunk.getId(), new Stored(chunk, EmbeddingFactory.embed(embedText(chunk))));
            }
            log.info("vector store {}: {} chunks saved with {}", entityId, chunks.size(), model);
            listeners.forEach(l -> l.accept(chunks.size()));
            return true;
        } catch (RuntimeException e) {
            log.error("vector store " + entityId + " write failed", e);
            return false;
        }
    }

    public void delete(String entityId, List<Long> chunkIds) {
        plugins.forEach(p -> p.beforeDelete(entityId, chunkIds));
        Map<Long, Stored> repo = STORE.get(entityId);
        if (repo != null) {
            chunkIds.forEach(repo::remove);
        }
    }

    /** Ids of the chunks of one knowledge record in a repository. */
    public static List<Long> chunkIds(String entityId, Long knowledgeId) {
        List<Long> ids = new ArrayList<>();
        STORE.getOrDefault(entityId, Collections.emptyMap()).values().forEach(s -> {
            if (knowledgeId.equals(s.chunk().getKnowledgeId())) {
                ids.add(s.chunk().getId());
            }
        });
        return ids;
    }

    public List<VectorResult> searchByVector(VectorQuery query) {
        List<Float> vector = query.getQueryVector();
        if ((vector == null || vector.isEmpty()) && query.getQueryText() != null) {
            vector = EmbeddingFactory.embed(query.getQueryText());
        }
        List<VectorResult> results = new ArrayList<>();
        for (Map.Entry<String, Map<Long, Stored>> repo : STORE.entrySet()) {
            if (!allows(query.getRepositoryIds(), repo.getKey())) {
                continue;
            }
            for (Stored s : repo.getValue().values()) {
                Chunk c = s.chunk();
                if (allows(query.getChunkTypes(), c.getChunkType()) && allows(query.getGroupIds(), c.getGroupId())
                        && allows(query.getKnowledgeIds(), c.getKnowledgeId())) {
                    results.add(new VectorResult(c, cosine(vector, s.vector()), SimilarityType.COSINE.name()));
                }
            }
        }
        results.sort(Comparator.comparing((VectorResult r) -> -r.getScore()).thenComparing(r -> r.getChunk().getId()));
        if (query.getTopK() > 0 && results.size() > query.getTopK()) {
            results = new ArrayList<>(results.subList(0, query.getTopK()));
        }
        for (VectorStorePlugin p : plugins) {
            p.afterSearch(query, results);
        }
        return results;
    }

    private static boolean allows(List<?> restriction, Object value) {
        return restriction == null || restriction.isEmpty() || restriction.contains(value);
    }

    /** The text a chunk is embedded by: the question of Q/QA chunks (JSON {"Q":..}), plus the answer for QA. */
    public static String embedText(Chunk chunk) {
        String text = chunk.getContent() == null ? "" : chunk.getContent();
        String type = chunk.getChunkType();
        if ("Q".equals(type) || "QA".equals(type)) {
            try {
                String q = JSON.parseObject(text).getString("Q");
                text = q == null ? text : q;
            } catch (RuntimeException notJson) {
                // plain question text
            }
            if ("QA".equals(type) && chunk.getExtendContent() != null) {
                text = text + "\n" + chunk.getExtendContent();
            }
        }
        return text;
    }

    public static float cosine(List<Float> a, List<Float> b) {
        if (a == null || b == null) {
            return 0f;
        }
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            dot += a.get(i) * b.get(i);
            na += a.get(i) * a.get(i);
            nb += b.get(i) * b.get(i);
        }
        return na == 0 || nb == 0 ? 0f : (float) (dot / Math.sqrt(na * nb));
    }
}
