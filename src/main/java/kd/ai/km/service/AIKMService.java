/*
 * Declares knowledge retrieval over vector storage. Searches are scoped by knowledge id lists, by
 * groups, or by extra QFilter conditions, and share the same question, mode, topN, threshold
 * and rerank parameters. Most methods return VectorResult lists; one returns plain maps for SDK
 * callers. convertToKMSearchResults turns VectorResult lists plus the search mode into a result
 * map.
 */
package kd.ai.km.service;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;

/**
 * 知识检索服务
 */
public interface AIKMService {

    /**
     * 在指定知识库范围内检索
     *
     * @param question     问题文本
     * @param knowledgeIds 知识库id列表
     * @param searchType   检索模式
     * @param topN         返回结果数量
     * @param threshold    相似度阈值
     * @param rerank       是否重排序
     * @param rerankNumber 重排序服务编码
     * @return 检索结果列表
     */
    List<VectorResult> retrieval(String question, List<Long> knowledgeIds, String searchType, Integer topN, Float threshold, Boolean rerank, String rerankNumber);

    /**
     * 按分组范围检索
     *
     * @param question   问题文本
     * @param groups     分组列表
     * @param searchType 检索模式
     * @param topN       返回结果数量
     * @param threshold  相似度阈值
     * @param rerank     是否重排序
     * @param rerankNumber 重排序服务编码
     * @return 检索结果列表
     */
    List<VectorResult> retrievalWithGroups(String question, List<Map<String, Object>> groups, String searchType, Integer topN, Float threshold, Boolean rerank, String rerankNumber);

    /**
     * 带过滤条件的检索
     *
     * @param question     问题文本
     * @param knowledgeIds 知识库id列表
     * @param searchType   检索模式
     * @param topN         返回结果数量
     * @param threshold    相似度阈值
     * @param rerank       是否重排序
     * @param rerankNumber 重排序服务编码
     * @param filters      过滤条件列表
     * @return 检索结果列表
     */
    List<VectorResult> retrievalWithFilter(String question, List<Long> knowledgeIds, String searchType, Integer topN, Float threshold, Boolean rerank, String rerankNumber, List<QFilter> filters);

    /**
     * Overload of the filtered retrieval that takes one more Boolean, global. The other eight
     * parameters match the version above.
     */
    List<VectorResult> retrievalWithFilter(String question, List<Long> knowledgeIds, String searchType, Integer topN, Float threshold, Boolean rerank, String rerankNumber, List<QFilter> filters, Boolean global);

    /**
     * Takes the same parameters as the knowledge-id retrieval plus a list of knowledge
     * numbers, but returns each result as a map instead of a VectorResult.
     */
    List<Map<String, Object>> retrievalForSDK(String question, List<Long> knowledgeIds, String searchType, Integer topN, Float threshold, Boolean rerank, String rerankNumber, List<String> knowledgeNumbers);

    /**
     * 将向量检索结果转换为KDSearch格式
     *
     * @param vectorResults 向量检索结果列表
     * @param searchMode    检索模式
     * @return 转换后的结果Map
     */
    Map<String, Object> convertToKMSearchResults(List<VectorResult> vectorResults, String searchMode);

}
