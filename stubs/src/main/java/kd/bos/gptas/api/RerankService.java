/* Stand-in of the platform's rerank service: re-scores hits by cosine between the query and the
 * chunk text under the local embedding, best first, topK kept. */
package kd.bos.gptas.api;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.gptas.api.vector.SimilarityType;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.VectorServiceImpl;
import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RerankService {
    private static final Log log = LogFactory.getLog(RerankService.class);
    private final String number;

    private RerankService(String number) {
        this.number = number;
    }

    public static RerankService create(String number) {
        return new RerankService(number);
    }

    public List<VectorResult> rerankSearchResults(String query, List<VectorResult> results, int topK) {
        log.info("rerank {} with {} results", number, results.size());
        List<Float> q = EmbeddingFactory.embed(query);
        return results.stream()
                .map(r -> new VectorResult(r.getChunk(), VectorServiceImpl.cosine(q, EmbeddingFactory.embed(VectorServiceImpl.embedText(r.getChunk()))), SimilarityType.COSINE.name()))
                .sorted(Comparator.comparing((VectorResult r) -> -r.getScore()))
                .limit(topK)
                .collect(Collectors.toList());
    }
}
