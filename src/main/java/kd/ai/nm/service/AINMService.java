/*
 * Declares two operations that return vector results for a question, one scoped by a list of group
 * ids and one by group maps, each with top-N, threshold, rerank and ask-id inputs.
 */
package kd.ai.nm.service;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.VectorResult;

public interface AINMService {

    List<VectorResult> retrieval(String nounNumber, List<Long> kmGroupIds, String question, Integer topN, Float threshHold, Boolean useRerank, String askId);

    List<VectorResult> retrievalWithGroups(String nounNumber,  List<Map<String, Object>> groups, String question, Integer topN, Float threshHold, Boolean useRerank, String askId);
}
