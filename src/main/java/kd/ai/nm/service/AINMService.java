/*
 * Declares two operations that return vector results for a question, one scoped by a list of
 * knowledge ids and one by group maps, each with top-N, threshold and rerank inputs.
 */
package kd.ai.nm.service;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.VectorResult;

public interface AINMService {

    List<VectorResult> retrieval(String query, List<Long> knowledgeIds, String searchMode, Integer topN, Float threshold, Boolean useRerank, String rerankNumber);

    List<VectorResult> retrievalWithGroups(String query,  List<Map<String, Object>> groups, String searchMode, Integer topN, Float threshold, Boolean useRerank, String rerankNumber);
}
