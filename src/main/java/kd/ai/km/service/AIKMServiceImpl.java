/*
 * Runs knowledge-base retrieval: it turns a query plus a set of knowledge records into ranked
 * vector-search hits. Every public entry point funnels into getVectorResults. That method
 * validates input and resolves each knowledge id to its text and QA forms. It can narrow forms by
 * group numbers or by record primary keys, then searches once per split config, grouped by
 * embedding model. Raw hits are dropped if empty, then either reranked or threshold-filtered and
 * sorted, cut to topK, and de-duplicated by content. Query embeddings are cached per retrieval in
 * RetrievalParam and its copies, so the searches of one retrieval with the same model embed the
 * query only once.
 */
package kd.ai.km.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.km.management.index.KMIndexServiceImpl;
import kd.ai.km.search.model.KMSearchResult;
import kd.ai.km.search.utils.KMSearchUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.SimilarityType;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.embedding.EmbeddingFactory;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.kmbase.service.KnowledgeVectorServiceImpl;
import kd.bos.gptas.utils.GptasSourceCodeUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Stateless apart from the two service handles built in the constructor, so one instance can serve
 * successive calls; all per-call state lives in RetrievalParam and KnowledgeEntity objects.
 */
public class AIKMServiceImpl implements AIKMService {
    private static final Log logger = LogFactory.getLog(AIKMServiceImpl.class);
    private static final String RESULTS_KEY = "results";
    /**
     * When reranking, each vector search asks for this many times topK candidates, so the reranker
     * has a wider pool to cut back down to topK.
     */
    private static final int RERANK_MULTIPLIER = 3;

    /**
     * Upper bound on primary-key lookups; a third of it also decides whether a PK list is pushed
     * into the vector query or applied in memory afterwards.
     */
    public static final int MAX_PKS = 10000;


    private final KMConfigService kmConfigService;
    private final KMDataService kmDataService;
    private EmbeddingService embeddingService;

    /**
     * Both services are created once per instance and shared by every retrieval made through it.
     */
    public AIKMServiceImpl() {
        this.kmConfigService = KMConfigService.create();
        this.kmDataService = KMDataService.create();
    }

    @Override
    public List<VectorResult> retrieval(String query,
                                        List<Long> knowledgeIds,
                                        String searchMode,
                                        Integer topK,
                                        Float threshold,
                                        Boolean rerank,
                                        String rerankNumber) {
        // Passes global=true, so a record filter matching nothing never empties the whole result
        // here; there is no group map and no filter.
        return getVectorResults(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, null, null, true);
    }

    /**
     * Converts each result to a plain map by a JSON round trip, which gives SDK callers field maps
     * instead of VectorResult objects.
     */
    @Override
    public List<Map<String, Object>> retrievalForSDK(String query, List<Long> knowledgeIds, String searchMode, Integer topK, Float threshold, Boolean rerank, String rerankNumber, List<String> knowledgeNumbers) {
        // Knowledge numbers are resolved to ids of aikm_knl_manager records, capped at MAX_PKS,
        // and appended to the given id list. A caller-supplied list is therefore modified in
        // place, and the id column is assumed to hold Long values.
        if (CollectionUtils.isNotEmpty(knowledgeNumbers)) {
            QFilter filter = new QFilter("number", "in", knowledgeNumbers);
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("aikm_knl_manager", new QFilter[]{filter}, "id", MAX_PKS);

            // A null id list is replaced only when numbers are given; otherwise null goes on to
            // validation, which rejects it.
            if (knowledgeIds == null) {
                knowledgeIds = new ArrayList<>(16);
            }

            for (Object id : ids) {
                knowledgeIds.add((Long) id);
            }

        }
        List<VectorResult> list = getVectorResults(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, null, null, true);

        List<Map<String, Object>> ret = new ArrayList<>(16);

        for (VectorResult vectorResult : list) {
            ret.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(vectorResult), Map.class));
        }


        return ret;
    }

    @Override
    public List<VectorResult> retrievalWithFilter(String query,
                                                  List<Long> knowledgeIds,
                                                  String searchMode,
                                                  Integer topK,
                                                  Float threshold,
                                                  Boolean rerank,
                                                  String rerankNumber, List<QFilter> qFilter) {
        // Both branches log the same fields; the split only avoids calling toString on a null
        // filter list.
        if (qFilter != null) {
            logger.info("Starting retrieval with groups with query: {}, knowledgeIds: {}, mode: {}, topK: {}, threshold: {}, rerank: {}, rerankNumber: {} ,qFilter:{}", query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, qFilter.toString());
        } else {
            logger.info("Starting retrieval with groups with query: {}, knowledgeIds: {}, mode: {}, topK: {}, threshold: {}, rerank: {}, rerankNumber: {}, qFilter is null", query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);
        }
        // Uses global=true: an entity whose filter finds no records is skipped rather than ending
        // the whole retrieval.
        return getVectorResults(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, null, qFilter, true);
    }


    @Override
    public List<VectorResult> retrievalWithFilter(String query,
                                                  List<Long> knowledgeIds,
                                                  String searchMode,
                                                  Integer topK,
                                                  Float threshold,
                                                  Boolean rerank,
                                                  String rerankNumber, List<QFilter> qFilter, Boolean global) {
        if (qFilter != null) {
            logger.info("Starting retrieval with groups with query: {}, knowledgeIds: {}, mode: {}, topK: {}, threshold: {}, rerank: {}, rerankNumber: {} ,qFilter:{}", query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, qFilter.toString());
        } else {
            logger.info("Starting retrieval with groups with query: {}, knowledgeIds: {}, mode: {}, topK: {}, threshold: {}, rerank: {}, rerankNumber: {}, qFilter is null", query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);
        }
        // Same as the overload above, but the caller picks global; false makes any text entity
        // with no matching records return an empty result list.
        return getVectorResults(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, null, qFilter, global);
    }


    /**
     * Each map carries the knowledge id under "k" (must be a Long) and an optional String[] of
     * group numbers under "g". If an id repeats, the later map's groups win, because mapWithGroup
     * is keyed by the id's string form.
     */
    @Override
    public List<VectorResult> retrievalWithGroups(String query,
                                                  List<Map<String, Object>> knowledgeIds,
                                                  String searchMode,
                                                  Integer topK,
                                                  Float threshold,
                                                  Boolean rerank,
                                                  String rerankNumber) {
        logger.info("Starting retrieval with groups with query: {}, knowledgeIds: {}, mode: {}, topK: {}, threshold: {}, rerank: {}, rerankNumber: {}", query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);
        List<Long> knowledgeIdList = new ArrayList<>(16);

        Map<String, Map<String, Object>> mapWithGroup = new HashMap<>(16);
        for (Map<String, Object> knowledgeWithGroup : knowledgeIds) {
            knowledgeIdList.add((Long) knowledgeWithGroup.get("k"));

            mapWithGroup.put(String.valueOf(knowledgeWithGroup.get("k")), knowledgeWithGroup);
        }


        return getVectorResults(query, knowledgeIdList, searchMode, topK, threshold, rerank, rerankNumber, mapWithGroup, null, true);
    }

    /**
     * Core pipeline shared by every public retrieval; the order matters because the later
     * filtering steps read pkId and groupNumbers set on the entities earlier.
     */
    private List<VectorResult> getVectorResults(String query, List<Long> knowledgeIds, String searchMode, Integer topK, Float threshold, Boolean rerank, String rerankNumber, Map<String, Map<String, Object>> knowledgeWithGroupMap, List<QFilter> qFilter, Boolean global) {
        logger.info("Starting retrieval with query: {}, knowledgeIds: {}, mode: {}, topK: {}, threshold: {}, rerank: {}, rerankNumber: {}, knowledgeWithGroupMap:{}", query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, knowledgeWithGroupMap);
        // Throws IllegalArgumentException listing all problems at once; after this, knowledgeIds
        // is non-empty and searchMode is a valid enum name, so the valueOf below cannot fail.
        validateParameters(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);
        if (!knowledgeIds.isEmpty()) {
            long knowledgeId = knowledgeIds.get(0);

            GptasSourceCodeUtil.addGptasSourceColumn(knowledgeId, "");
        }


        RetrievalParam retrievalParam = new RetrievalParam();
        retrievalParam.setQuery(query);
        retrievalParam.setSearchMode(RetrievalParam.SearchMode.valueOf(searchMode));
        retrievalParam.setTopK(topK);
        // -1 acts as "no threshold": isPassingThreshold accepts everything when the threshold is
        // at most 0, and the rerank filter's score >= -1 passes normal scores.
        retrievalParam.setThreshold(threshold != null ? threshold : -1.0f);
        retrievalParam.setRerank(rerank != null ? rerank : false);
        retrievalParam.setRerankNumber(rerankNumber);

        // Only enabled records are returned; ids that are disabled or missing simply have no entry
        // and are dropped by prepareEntityIds.
        Map<Long, KnowledgeEntity> entityIdsMap = getEntityIdsForKnowledges(knowledgeIds);

        List<KnowledgeEntity> entityIds = prepareEntityIds(knowledgeIds, entityIdsMap, retrievalParam.getSearchMode());
        // Group restrictions are attached by knowledge id, so in TEXT_QA mode both the text and
        // the QA entity of one knowledge get the same group numbers.
        if (knowledgeWithGroupMap != null) {
            for (KnowledgeEntity knowledgeEntity : entityIds) {
                Map<String, Object> map = knowledgeWithGroupMap.get(String.valueOf(knowledgeEntity.getKnowledgeId()));
                if (map != null) {
                    knowledgeEntity.setGroupNumbers((String[]) map.get("g"));
                }
            }
        }


        // Record filters apply only to text forms. Entities searching a form whose number ends in
        // "_qa" are skipped, and the filter is always run against the text entity number, not the
        // form in use.
        if (qFilter != null && !qFilter.isEmpty()) {
            for (KnowledgeEntity knowledgeEntity : entityIds) {
                if (knowledgeEntity.getUseEntityNumber().endsWith("_qa")) {
                    continue;
                }

                // The found ids later limit which chunks are returned for this entity, either
                // inside the vector query or by filtering results afterwards.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys(knowledgeEntity.getEntityNumber(), qFilter.toArray(new QFilter[]{}), "id", MAX_PKS);
                if (pks == null || pks.isEmpty()) {
                    logger.warn(" exists filter :{}. but result is empty.  ", Arrays.deepToString(qFilter.toArray()));
                    // With global false, one text entity having no matching records ends the whole
                    // retrieval with no results. With global true that entity keeps its empty
                    // pkId, which means no PK restriction at all.
                    if (!global) {
                        return Collections.emptyList();
                    }

                    continue;
                }

                logger.info(" filter : {}, found pks {}.  ", Arrays.deepToString(qFilter.toArray()), pks.size());

                List<Long> longPKs = new ArrayList<>(pks.size());
                for (Object pk : pks) {
                    longPKs.add((Long) pk);
                }

                knowledgeEntity.setPkId(longPKs);
            }
        }

        retrievalParam.setKnowledgeEntities(entityIds);


        List<VectorResult> vectorResults = searchByMode(retrievalParam);

        // Hits without a chunk or with blank content are removed before ranking, so later steps
        // can read chunk fields without null checks.
        List<VectorResult> filteredResults = filterEmptyResults(vectorResults);
        List<VectorResult> finalResults = retrievalParam.isRerank() ?
                handleRerank(filteredResults, retrievalParam) :
                applyThresholdAndTopK(filteredResults, retrievalParam);
        // Runs after ranking, so among chunks with equal content the best-ranked copy is kept.
        distinctResults(finalResults);
        logger.info("Retrieval completed. Final results count: {}", finalResults.size());
        return finalResults;
    }


    /**
     * Returns a one-entry map under "results"; a null input still yields that key with an empty
     * list.
     */
    @Override
    public Map<String, Object> convertToKMSearchResults(List<VectorResult> results, String searchMode) {
        if (results == null) {
            return Collections.singletonMap(RESULTS_KEY, Collections.emptyList());
        }

        logger.info("Converting {} vector results to KMSearchResult objects", results.size());
        boolean isQContentOnly = RetrievalParam.SearchMode.Q_CONTENT_ONLY.name().equals(searchMode);
        List<KMSearchResult> kmSearchResults = KMSearchUtils.getKMSearchResultByVector(results, true, true, isQContentOnly);

        // WriteMapNullValue keeps null fields as keys, so every result map has the same key set
        // after parsing back.
        String jsonString = JSON.toJSONString(kmSearchResults, SerializerFeature.WriteMapNullValue);
        List<Map> resultMaps = JSON.parseArray(jsonString, Map.class);

        return Collections.singletonMap(RESULTS_KEY, resultMaps);
    }

    /**
     * Chooses, per knowledge, which form is searched by setting useEntityNumber. Result order
     * follows knowledgeIds, and knowledges with no usable form are left out.
     */
    private List<KnowledgeEntity> prepareEntityIds(
            List<Long> knowledgeIds, Map<Long, KnowledgeEntity> entityIdsMap, RetrievalParam.SearchMode searchMode) {

        // TEXT_QA yields up to two fresh entities per knowledge, one using the text form and one
        // using the QA form. For example, a knowledge with both forms becomes two entries, and one
        // with only a text form becomes one.
        if (searchMode == RetrievalParam.SearchMode.TEXT_QA) {
            List<KnowledgeEntity> entityIds = new ArrayList<>();

            for (Long id : knowledgeIds) {
                KnowledgeEntity entity = entityIdsMap.get(id);

                if (entity == null) {
                    continue;
                }

                if (StringUtils.isNotBlank(entity.getEntityNumber())) {
                    KnowledgeEntity textEntity = new KnowledgeEntity(id, entity.getEntityNumber(),
                            entity.getQaEntityNumber(), entity.getGroupEntityNumber());
                    textEntity.setUseEntityNumber(entity.getEntityNumber());
                    entityIds.add(textEntity);
                }

                if (StringUtils.isNotBlank(entity.getQaEntityNumber())) {
                    KnowledgeEntity qaEntity = new KnowledgeEntity(id, entity.getEntityNumber(), entity.getQaEntityNumber(), entity.getGroupEntityNumber());
                    qaEntity.setUseEntityNumber(entity.getQaEntityNumber());
                    entityIds.add(qaEntity);
                }
            }

            return entityIds;
        }

        // The other modes reuse and mutate the entity from entityIdsMap, so an id listed twice
        // appears twice as the same object.
        return knowledgeIds.stream()
                .map(entityIdsMap::get)
                .filter(Objects::nonNull)
                .map(knowledgeEntity -> {
                    // Q_CONTENT_ONLY, Q_ONLY and QA_ONLY all search the QA form; they differ only
                    // in the chunk type passed later by searchByMode.
                    switch (searchMode) {
                        case Q_CONTENT_ONLY:
                        case Q_ONLY:
                        case QA_ONLY:
                            knowledgeEntity.setUseEntityNumber(knowledgeEntity.getQaEntityNumber());
                            break;
                        case TEXT_ONLY:
                            knowledgeEntity.setUseEntityNumber(knowledgeEntity.getEntityNumber());
                            break;
                        // TEXT_QA is handled above, so no mode reaches here with a form to set;
                        // such entities would be dropped by the blank check below.
                        default:
                            break;
                    }
                    return knowledgeEntity;
                })
                .filter(entity -> StringUtils.isNotBlank(entity.getUseEntityNumber()))
                .collect(Collectors.toList());
    }

    /**
     * Builds knowledge id to form numbers by loading enabled aikm_knl_manager rows and resolving
     * each stored entity id to its metadata number.
     */
    private Map<Long, KnowledgeEntity> getEntityIdsForKnowledges(List<Long> knowledgeIds) {
        Map<Long, KnowledgeEntity> entityIdsMap = new HashMap<>();
        try {
            Map<Object, DynamicObject> knowledges = BusinessDataReader.loadFromCache(
                    "aikm_knl_manager",
                    new QFilter[]{
                            new QFilter("enable", "=", "1"),
                            new QFilter("id", "in", knowledgeIds)
                    }
            );

            // A record that fails to resolve is logged and skipped, so one bad record only removes
            // that knowledge from the search.
            for (DynamicObject dynamicObject : knowledges.values()) {
                try {
                    Long id = dynamicObject.getLong("id");
                    String entityId = dynamicObject.getString("kmentityid");
                    String qaEntityId = dynamicObject.getString("kmqaentityid");

                    String kmgroupEntityId = dynamicObject.getString("kmgroupentityid");

                    String entityNumber = MetadataDao.getNumberById(entityId);
                    String qaEntityNumber = MetadataDao.getNumberById(qaEntityId);
                    String groupEntityNumber = MetadataDao.getNumberById(kmgroupEntityId);
                    entityIdsMap.put(id, new KnowledgeEntity(id, entityNumber, qaEntityNumber, groupEntityNumber));
                } catch (Exception e) {
                    logger.error("Error processing knowledge entity IDs for record: " + dynamicObject, e);
                }
            }
        } catch (Exception e) {
            logger.error("Error loading knowledge entities from cache", e);
            throw new RuntimeException(e);
        }

        return entityIdsMap;
    }

    /**
     * Collects every problem before throwing, so the error message lists all invalid arguments
     * joined by "; " rather than just the first.
     */
    private void validateParameters(String query, List<Long> knowledgeIds,
                                    String searchMode, Integer topK, Float threshold, Boolean rerank,
                                    String rerankNumber) {
        List<String> errors = new ArrayList<>();

        if (StringUtils.isBlank(query)) errors.add("query cannot be null or empty");
        if (knowledgeIds == null || knowledgeIds.isEmpty()) errors.add("knowledgeIds cannot be null or empty");
        if (StringUtils.isBlank(searchMode)) {
            errors.add("searchMode cannot be null or empty");
        } else {
            try {
                RetrievalParam.SearchMode.valueOf(searchMode);
            } catch (IllegalArgumentException e) {
                errors.add("invalid searchMode: " + searchMode);
            }
        }
        if (topK == null || topK <= 0) errors.add("topK must be greater than 0");
        // A null threshold is allowed and later means "no threshold"; a non-null one must lie in
        // [0, 1].
        if (threshold != null && (threshold < 0 || threshold > 1))
            errors.add("threshold must be between 0 and 1");
        if (Boolean.TRUE.equals(rerank) && StringUtils.isBlank(rerankNumber))
            errors.add("rerankNumber is required when rerank is true");

        if (!errors.isEmpty()) {
            String errorMessage = String.join("; ", errors);
            logger.error("Parameter validation failed: {}", errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Maps each mode to the chunk types sent to the vector store: both Q modes search "Q" chunks,
     * QA_ONLY searches "QA", TEXT_ONLY searches "TEXT", and TEXT_QA runs two searches.
     */
    private List<VectorResult> searchByMode(RetrievalParam param) {

        switch (param.getSearchMode()) {
            case Q_CONTENT_ONLY:
            case Q_ONLY:
                return doSearch(param, Collections.singletonList("Q"));
            case QA_ONLY:
                return doSearch(param, Collections.singletonList("QA"));
            case TEXT_ONLY:
                return doSearch(param, Collections.singletonList("TEXT"));
            case TEXT_QA:
                return searchTextQA(param);
            default:
                throw new IllegalArgumentException("Unsupported search mode: " + param.getSearchMode());
        }
    }

    /**
     * Entities whose form in use is their text form go to a TEXT search, and all others to a QA
     * search. The two lists are concatenated unsorted, and ranking happens later in the pipeline.
     */
    private List<VectorResult> searchTextQA(RetrievalParam param) {
        logger.info("Executing search for TEXT_QA mode");

        Map<Boolean, List<KnowledgeEntity>> entities = param.getKnowledgeEntities().stream()
                .collect(Collectors.partitioningBy(e -> e.getUseEntityNumber().equals(e.getEntityNumber())));

        List<KnowledgeEntity> textEntities = entities.get(true);
        List<KnowledgeEntity> qaEntities = entities.get(false);

        List<VectorResult> results = new ArrayList<>();

        if (!textEntities.isEmpty()) {
            RetrievalParam textParam = createParamCopy(param);
            textParam.setKnowledgeEntities(textEntities);
            results.addAll(doSearch(textParam, Collections.singletonList("TEXT")));
        }

        if (!qaEntities.isEmpty()) {
            RetrievalParam qaParam = createParamCopy(param);
            qaParam.setKnowledgeEntities(qaEntities);
            results.addAll(doSearch(qaParam, Collections.singletonList("QA")));
        }

        logger.info("TEXT_QA search completed. Total results after merging: {}", results.size());

        return results;
    }

    /**
     * Copies everything except the knowledge entities, so every caller must set those on the copy
     * before searching with it.
     */
    private RetrievalParam createParamCopy(RetrievalParam original) {
        RetrievalParam copy = new RetrievalParam();
        copy.setQuery(original.getQuery());
        copy.setSearchMode(original.getSearchMode());
        copy.setTopK(original.getTopK());
        copy.setThreshold(original.getThreshold());
        copy.setRerank(original.isRerank());
        copy.setRerankNumber(original.getRerankNumber());
        copy.vectors = original.vectors;
        return copy;
    }

    /**
     * Turns the entities into their form numbers, loads the split config of each form, and
     * searches once per embedding model with the enlarged topK.
     */
    private List<VectorResult> doSearch(RetrievalParam param, List<String> collectionTypes) {
        List<String> useEntityNumbers = param.getKnowledgeEntities().stream()
                .map(KnowledgeEntity::getUseEntityNumber)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());

        // If no entity has a form to search, nothing is queried and an empty list comes back
        // rather than an error.
        if (useEntityNumbers.isEmpty()) {
            logger.warn("No valid knowledge entities found for search");
            return Collections.emptyList();
        }

        if (!param.getKnowledgeEntities().isEmpty()) {
            long knowledgeId = param.getKnowledgeEntities().get(0).getKnowledgeId();

            GptasSourceCodeUtil.addGptasSourceColumn(knowledgeId, "");
        }

        Map<DynamicEmbeddingModel, List<SplitConfig>> configsByModel = getConfigsByModel(useEntityNumbers);

        // Example: topK 5 with rerank gives 15 candidates per search; without rerank each search
        // asks for 5.
        int searchTopK = param.isRerank() ? param.getTopK() * RERANK_MULTIPLIER : param.getTopK();


        return executeSearchByModels(configsByModel, param, collectionTypes, searchTopK);

    }

    /**
     * Forms without a split config are dropped. Configs sharing an embedding model are grouped so
     * one vector service is built per model; Collectors.groupingBy throws if a config has a null
     * model.
     */
    private Map<DynamicEmbeddingModel, List<SplitConfig>> getConfigsByModel(List<String> entityNumbers) {
        return entityNumbers.stream()
                .map(kmConfigService::getSplitConfig)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(
                        SplitConfig::getDynamicEmbeddingModel));
    }

    /**
     * Results from every model are simply appended; cross-model ranking is left to the threshold,
     * sort and rerank steps.
     */
    private List<VectorResult> executeSearchByModels(Map<DynamicEmbeddingModel, List<SplitConfig>> configsByModel,
                                                     RetrievalParam param, List<String> collectionTypes,
                                                     int searchTopK) {
        List<VectorResult> results = new ArrayList<>();

        for (Map.Entry<DynamicEmbeddingModel, List<SplitConfig>> entry : configsByModel.entrySet()) {
            results.addAll(searchByEmbeddingModel(entry.getKey(), entry.getValue(), param, collectionTypes, searchTopK));
        }

        return results;
    }

    /**
     * Searches each form's repository with this model, applying group and primary-key limits. For
     * text forms with indexing enabled, it also merges in the index search results.
     */
    private List<VectorResult> searchByEmbeddingModel(DynamicEmbeddingModel model,
                                                      List<SplitConfig> configs, RetrievalParam param, List<String> chunkTypes,
                                                      int searchTopK) {
        logger.info("Searching with model: {}.{}, query: '{}', topK: {}",
                model.getServiceNumber(), model.getModelName(), param.getQuery(), searchTopK);

        KnowledgeVectorServiceImpl impl = new KnowledgeVectorServiceImpl(model);


        // Form number to group entity number; the first entity wins on duplicate forms, and
        // Collectors.toMap requires every group entity number to be non-null.
        Map<String, String> groupEntityNumberByEntity = param.getKnowledgeEntities().stream()
                .collect(Collectors.toMap(KnowledgeEntity::getUseEntityNumber, KnowledgeEntity::getGroupEntityNumber, (v1, v2) -> v1));


        List<VectorResult> results = new ArrayList<>();


        for (SplitConfig config : configs) {
            try {
                String groupEntityNumber = groupEntityNumberByEntity.get(config.getFormId());


                // Matches the config's form against either the text or the QA number of an entity,
                // and the first match wins.
                KnowledgeEntity knowledgeEntity = param.getKnowledgeEntityWithFormID(config.getFormId());

                if (knowledgeEntity == null) {
                    continue;
                }

                List<Long> accessibleGroupIds;
                // Explicit group numbers are resolved to group ids by querying the group entity,
                // reading up to 1000 rows.
                if (knowledgeEntity.getGroupNumbers() != null && knowledgeEntity.getGroupNumbers().length > 0) {

                    try (DataSet rows = QueryServiceHelper.queryDataSet("", groupEntityNumber, "id", new QFilter[]{new QFilter("number", "in", knowledgeEntity.getGroupNumbers())}
                            , "id", 1000)) {

                        accessibleGroupIds = new ArrayList<>(16);

                        for (Row row : rows) {
                            accessibleGroupIds.add(row.getLong("id"));
                        }

                    }

                    // If none of the requested group numbers exist, this config is skipped; hits
                    // of the configs already searched are kept and the rest are still searched.
                    if (accessibleGroupIds.isEmpty()) {
                        logger.info("group not exists.");
                        continue;
                    }
                } else {
                    // Without explicit group numbers, the group ids come from kmDataService for
                    // this group entity.
                    accessibleGroupIds = this.kmDataService.getAccessibleGroupIds(groupEntityNumber);
                }


                VectorQuery query = new VectorQuery();


                query.setRepositoryIds(Collections.singletonList(config.getFormId()));
                // Empty when the config has vectors disabled; otherwise the query embedding is
                // taken from the retrieval's cache or computed once.
                query.setQueryVector(param.getVectors(config));

                if (CollectionUtils.isNotEmpty(chunkTypes)) {
                    query.setChunkTypes(chunkTypes);
                }


                // An empty group list sets no group restriction on the query at all.
                if (CollectionUtils.isNotEmpty(accessibleGroupIds)) {
                    query.setGroupIds(accessibleGroupIds);
                }

                boolean usePKFilter = false;
                if (!config.getFormId().endsWith("_qa") && !knowledgeEntity.getPkId().isEmpty()) {
                    // Example: MAX_PKS 10000 gives a limit of 3333. A filter matching 2000 records
                    // is pushed into the query; one matching 5000 is applied after the search
                    // instead.
                    if (knowledgeEntity.getPkId().size() <= (MAX_PKS / 3)) {
                        usePKFilter = true;
                        query.setKnowledgeIds(knowledgeEntity.getPkId());

                    }
                }

                query.setQueryText(param.getQuery());

                query.setTopK(searchTopK);

                List<VectorResult> search = impl.searchByVector(query);

                // Hits of this config start here; those of earlier configs stay before it.
                int start = results.size();
                results.addAll(search);

                // For text searches with indexing enabled, the index service is searched with the
                // same query and merged by chunk id. The map is built from every result gathered
                // so far, not only this config's.
                if (chunkTypes.contains("TEXT") && config.isEnableIndex()) {
                    Map<Long, VectorResult> map = new HashMap<>(16);

                    results.forEach(vectorResult -> {
                        if (vectorResult.getChunk() != null) {
                            map.put(vectorResult.getChunk().getId(), vectorResult);
                        }
                    });

                    search = new KMIndexServiceImpl(model).searchByVector(query);


                    for (VectorResult vectorResult : search) {
                        if (vectorResult.getChunk() != null) {
                            VectorResult existVectorResult = map.get(vectorResult.getChunk().getId());

                            if (existVectorResult == null) {
                                results.add(vectorResult);
                                map.put(vectorResult.getChunk().getId(), vectorResult);
                                continue;
                            }

                            // For cosine scores higher is better; otherwise lower is treated as
                            // better. Example: an existing cosine 0.9 against a new 0.8 keeps the
                            // existing hit, while an existing distance 0.3 against a new 0.2
                            // replaces it.
                            boolean existingIsBetter = SimilarityType.COSINE.name().equals(existVectorResult.getSimilarityType()) ? existVectorResult.getScore() > vectorResult.getScore() : existVectorResult.getScore() < vectorResult.getScore();

                            if (!existingIsBetter) {
                                results.remove(existVectorResult);
                                map.put(vectorResult.getChunk().getId(), vectorResult);
                                results.add(vectorResult);
                            }
                        }
                    }
                }


                // When the PK list was too large for the query, the restriction is applied here in
                // memory by each chunk's knowledge id, to this config's hits only.
                if (!knowledgeEntity.getPkId().isEmpty() && !usePKFilter) {
                    if (!config.getFormId().endsWith("_qa")) {
                        Set<Long> pks = new HashSet<>(knowledgeEntity.getPkId());

                        results.subList(start, results.size()).removeIf(v -> v.getChunk() == null || !pks.contains((v.getChunk().getKnowledgeId())));


                    }
                }


            } catch (Exception e) {
                logger.error("Error searching with model: " + model.getServiceNumber() + "." + model.getModelName()
                        + " and config: " + config.getFormId(), e);
                throw new RuntimeException(e);
            }
        }

        return results;
    }

    /**
     * De-duplicates in place by text. The key is the extended content when present, else the
     * content, and the first occurrence is kept.
     */
    private void distinctResults(List<VectorResult> results) {
        Set<String> set = new HashSet<>(16);

        List<VectorResult> distinctChunks = new ArrayList<>(16);

        for (VectorResult result : results) {
            Chunk chunk = result.getChunk();

            String content = StringUtils.isBlank(chunk.getExtendContent()) ? chunk.getContent() : chunk.getExtendContent();

            if (set.add(content)) {
                distinctChunks.add(result);
            }
        }


        results.clear();
        results.addAll(distinctChunks);

    }

    private List<VectorResult> filterEmptyResults(List<VectorResult> results) {
        List<VectorResult> filtered = results.stream()
                .filter(result -> result.getChunk() != null &&
                        StringUtils.isNotBlank(result.getChunk().getContent()))
                .collect(Collectors.toList());

        logger.info("Search completed. Total results: {}, after filtering: {}",
                results.size(), filtered.size());

        return filtered;
    }

    /**
     * Drops hits below the threshold, sorts best-first, and keeps at most topK.
     */
    private List<VectorResult> applyThresholdAndTopK(List<VectorResult> results, RetrievalParam param) {
        return results.stream()
                .filter(result -> isPassingThreshold(result, param))
                .sorted((a, b) -> compareResults(a, b, param))
                .limit(param.getTopK())
                .collect(Collectors.toList());
    }

    /**
     * For higher-is-better scores the threshold is a minimum. For distances it is turned into a
     * maximum: threshold 0.8 means a score must be at most 0.2.
     */
    private boolean isPassingThreshold(VectorResult result, RetrievalParam param) {
        if (param.getThreshold() <= 0) return true;

        boolean isHigherBetter = isHigherBetterScenario(result, param);

        if (isHigherBetter) {
            return result.getScore() >= param.getThreshold();
        } else {
            double invertedThreshold = 1.0f - param.getThreshold();
            return result.getScore() <= invertedThreshold;
        }
    }

    /**
     * Returns a comparator result that puts better hits first. Like kinds compare directly; mixed
     * kinds map distances to 1 minus score first. Example: cosine 0.7 against distance 0.2
     * compares 0.7 with 0.8, so the distance hit ranks first.
     */
    private int compareResults(VectorResult a, VectorResult b, RetrievalParam param) {
        boolean aIsHigherBetter = isHigherBetterScenario(a, param);
        boolean bIsHigherBetter = isHigherBetterScenario(b, param);

        if (aIsHigherBetter && bIsHigherBetter) {
            return Double.compare(b.getScore(), a.getScore());
        } else if (!aIsHigherBetter && !bIsHigherBetter) {
            return Double.compare(a.getScore(), b.getScore());
        } else {
            double normalizedScoreA = aIsHigherBetter ? a.getScore() : (1.0f - a.getScore());
            double normalizedScoreB = bIsHigherBetter ? b.getScore() : (1.0f - b.getScore());
            return Double.compare(normalizedScoreB, normalizedScoreA);
        }
    }


    /**
     * Rerank scores are always treated as higher-is-better; otherwise only COSINE similarity is.
     */
    private boolean isHigherBetterScenario(VectorResult result, RetrievalParam param) {
        return param.isRerank() ||
                SimilarityType.COSINE.name().equals(result.getSimilarityType());
    }

    /**
     * Sends the filtered hits to the rerank service named by rerankNumber. It asks for topK back
     * and then keeps those scoring at least the threshold.
     */
    private List<VectorResult> handleRerank(List<VectorResult> vectorResults, RetrievalParam param) {
        logger.info("Starting rerank for {} results", vectorResults.size());

        // With no rerank service named, it falls back to plain ranking. The copy has rerank off so
        // scores are judged by their own similarity type.
        if (StringUtils.isBlank(param.getRerankNumber())) {
            logger.info("No rerank number provided, returning original results");
            RetrievalParam noRerankParam = createParamCopy(param);
            noRerankParam.setRerank(false);
            return applyThresholdAndTopK(vectorResults, noRerankParam);
        }

        List<VectorResult> rerankedResults = RerankService.create(param.getRerankNumber())
                .rerankSearchResults(param.getQuery(), vectorResults, param.getTopK());

        // Applies no sorting or limiting of its own, so order and count are as returned by the
        // reranker apart from this filter.
        return rerankedResults.stream()
                .filter(result -> result.getScore() >= param.getThreshold())
                .collect(Collectors.toList());
    }

    /**
     * One searchable form of a knowledge record: the form numbers come from its configuration and
     * useEntityNumber picks the one searched. groupNumbers and pkId are optional per-call
     * restrictions.
     */
    private static class KnowledgeEntity {
        private final Long knowledgeId;
        private final String entityNumber;
        private final String qaEntityNumber;
        private final String groupEntityNumber;
        private String useEntityNumber;
        private String[] groupNumbers;
        /**
         * An empty list means no record restriction; a non-empty list limits results to chunks of
         * those records.
         */
        private List<Long> pkId = Collections.emptyList();

        public KnowledgeEntity(Long knowledgeId, String entityNumber, String qaEntityNumber, String groupEntityNumber) {
            this.knowledgeId = knowledgeId;
            this.entityNumber = entityNumber;
            this.qaEntityNumber = qaEntityNumber;
            this.groupEntityNumber = groupEntityNumber;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getQaEntityNumber() {
            return qaEntityNumber;
        }

        public String getGroupEntityNumber() {
            return groupEntityNumber;
        }

        public String getUseEntityNumber() {
            return useEntityNumber;
        }

        public Long getKnowledgeId() {
            return knowledgeId;
        }

        public void setUseEntityNumber(String useEntityNumber) {
            this.useEntityNumber = useEntityNumber;
        }

        public String[] getGroupNumbers() {
            return groupNumbers;
        }

        public void setGroupNumbers(String[] groupNumbers) {
            this.groupNumbers = groupNumbers;
        }

        public List<Long> getPkId() {
            return pkId;
        }

        public void setPkId(List<Long> pkId) {
            this.pkId = pkId;
        }
    }


    /**
     * Holds one retrieval's options and target entities. The threshold is -1 when none was given;
     * topK is the requested result count, not the enlarged search size.
     */
    private static class RetrievalParam {
        private String query;
        private List<KnowledgeEntity> knowledgeEntities;
        private SearchMode searchMode;
        private int topK;
        private float threshold;
        private boolean rerank;
        private String rerankNumber;

        public enum SearchMode {
            Q_CONTENT_ONLY,
            Q_ONLY,
            QA_ONLY,
            TEXT_ONLY,
            TEXT_QA
        }

        public RetrievalParam() {
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public List<KnowledgeEntity> getKnowledgeEntities() {
            return knowledgeEntities;
        }

        public void setKnowledgeEntities(List<KnowledgeEntity> knowledgeEntities) {
            this.knowledgeEntities = knowledgeEntities;
        }

        public SearchMode getSearchMode() {
            return searchMode;
        }

        public void setSearchMode(SearchMode searchMode) {
            this.searchMode = searchMode;
        }

        public int getTopK() {
            return topK;
        }

        public void setTopK(int topK) {
            this.topK = topK;
        }

        public float getThreshold() {
            return threshold;
        }

        public void setThreshold(float threshold) {
            this.threshold = threshold;
        }

        public boolean isRerank() {
            return rerank;
        }

        public void setRerank(boolean rerank) {
            this.rerank = rerank;
        }

        public String getRerankNumber() {
            return rerankNumber;
        }

        public void setRerankNumber(String rerankNumber) {
            this.rerankNumber = rerankNumber;
        }

        /**
         * Linear scan over the entities; returns null when the form belongs to none of them, and
         * the search loop then skips that config.
         */
        public KnowledgeEntity getKnowledgeEntityWithFormID(String formId) {
            for (KnowledgeEntity knowledgeEntity : knowledgeEntities) {
                if (formId.equals(knowledgeEntity.getEntityNumber()) || formId.equals(knowledgeEntity.getQaEntityNumber())) {
                    return knowledgeEntity;
                }
            }
            return null;
        }

        // Per-retrieval cache of query embeddings, keyed by model name and query text; copies share it
        private Map<String, List<Float>> vectors = new HashMap<>(16);

        /**
         * Returns an empty vector when the config disables vectors. Otherwise embeddings are
         * reused within the retrieval under model name plus query text, so text and QA configs on
         * the same model embed the query only once.
         */
        public List<Float> getVectors(SplitConfig config) {
            if (!config.isEnableVector()) {
                return Collections.emptyList();
            }
            List<Float> vector = vectors.get(config.getDynamicEmbeddingModel().getModelName() + "_" + getQuery());
            if (vector == null) {

                EmbeddingService embeddingService = EmbeddingFactory.create(config.getDynamicEmbeddingModel());
                EmbeddingVector embeddingVector = embeddingService.embed(getQuery());
                vector = embeddingVector.getVector();
                vectors.put(config.getDynamicEmbeddingModel().getModelName() + "_" + getQuery(), vector);

            }
            return vector;
        }
    }
}
