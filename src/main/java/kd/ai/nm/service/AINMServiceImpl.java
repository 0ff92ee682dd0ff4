/*
 * Retrieves knowledge chunks for a query from vector storage across a list of knowledge records,
 * optionally narrowed to named groups and always limited to groups the current user may see. A
 * public entry point validates inputs, builds a RetrievalParam, resolves each knowledge id to its
 * entity and group-entity numbers, then searches once per split config, bucketed by embedding
 * model, with chunk types picked by search mode. The combined hits lose blank chunks, are then
 * either reranked by a rerank model or filtered by threshold, sorted and cut to topK, and are
 * finally de-duplicated by text. Query embeddings are cached per retrieval inside RetrievalParam.
 */
package kd.ai.nm.service;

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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 知识图谱服务
 */
public class AINMServiceImpl implements AINMService {
    /** 日志记录器 */
    private static final Log logger = LogFactory.getLog(AINMServiceImpl.class);
    
    /** 用于重排的候选文档数量倍数 */
    private static final int RERANK_MULTIPLIER = 3;
    
    /** 知识图谱配置服务 */
    private final KMConfigService kmConfigService = KMConfigService.create();
    
    /**
     * 知识召回
     * @param query 查询文本
     * @param knowledgeIds 知识ID列表
     * @param searchMode 检索模式 (NOUN/SYN/SUB)
     * @param topK 返回结果数量
     * @param threshold 相似度阈值 (0-1)
     * @param rerank 是否重排
     * @param rerankNumber 重排模型编码
     *
     * @return 知识召回结果列表
     */
    @Override
    public List<VectorResult> retrieval(String query, List<Long> knowledgeIds, String searchMode, Integer topK, Float threshold, Boolean rerank, String rerankNumber) {
        // Plain retrieval passes no group map and no extra filters, so every resolved knowledge
        // entity is searched across all groups the user can see.
        return getVectorResults(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, null,null);
    }
    /**
     * Each map in knowledgeIds carries the knowledge id under "k" and, optionally, a String[] of
     * group numbers under "g"; those group numbers later narrow the search for that knowledge id.
     */
    @Override
    public List<VectorResult> retrievalWithGroups(String query, List<Map<String,Object>> knowledgeIds, String searchMode, Integer topK, Float threshold, Boolean rerank, String rerankNumber){
        logger.info("Starting retrieval with groups with query: {}, knowledgeIds: {}, mode: {}, topK: {}, threshold: {}, rerank: {}, rerankNumber: {}", query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);
        List<Long> knowledgeIdList=new ArrayList<>(16);
        Map<String,Map<String,Object>> mapWithGroup=new HashMap<>(16);
        for (Map<String,Object> knowledgeWithGroup : knowledgeIds) {
            // The cast requires the "k" value to be a Long; an Integer or other number type throws
            // ClassCastException here.
            knowledgeIdList.add((Long)knowledgeWithGroup.get("k"));
            // Keyed by the id's string form so getVectorResults can find it from
            // KnowledgeEntity.getKnowledgeId; a repeated id overwrites the earlier map while
            // knowledgeIdList keeps both copies.
            mapWithGroup.put(String.valueOf(knowledgeWithGroup.get("k")),knowledgeWithGroup);
        }
        return getVectorResults(query, knowledgeIdList, searchMode, topK, threshold, rerank, rerankNumber, mapWithGroup,null);
    }
    /**
     * Pipeline shared by both entry points: validate, build the parameter object, resolve
     * entities, attach group numbers, search, then drop blanks, rank or rerank, and de-duplicate.
     */
    private List<VectorResult> getVectorResults(String query,
                                                  List<Long> knowledgeIds,
                                                  String searchMode,
                                                  Integer topK,
                                                  Float threshold,
                                                  Boolean rerank,
                                                  String rerankNumber,
                                                  Map<String,Map<String,Object>> knowledgeWithGroupMap
                                              ,List<QFilter> qFilter) {
        logger.info("Starting retrieval with query: {}, knowledgeIds: {}, mode: {}, topK: {}, threshold: {}, rerank: {}, rerankNumber: {}, knowledgeWithGroupMap:{}", 
                query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber,knowledgeWithGroupMap);
        // 1. 参数校验
        validateParameters(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);
        // After validation the list is never empty, so the first id always exists; only that first
        // id is handed to GptasSourceCodeUtil.
        if(knowledgeIds.size()>0){
            long knowledgeId= knowledgeIds.get(0);
            GptasSourceCodeUtil.addGptasSourceColumn(knowledgeId,"");
        }

        RetrievalParam retrievalParam = new RetrievalParam();
        retrievalParam.setQuery(query);
        // valueOf cannot throw here because validateParameters has already rejected unknown mode
        // names.
        retrievalParam.setSearchMode(RetrievalParam.SearchMode.valueOf(searchMode));
        retrievalParam.setTopK(topK);
        // A missing threshold becomes -1, which isPassingThreshold treats as no filtering (any
        // value of 0 or less) and which every rerank score passes in handleRerank.
        retrievalParam.setThreshold(threshold != null ? threshold : -1f);
        retrievalParam.setRerank(rerank != null ? rerank : false);
        retrievalParam.setRerankNumber(rerankNumber);


        // Ids that are disabled, absent or failed to resolve are missing from this map and are
        // dropped by prepareEntityIds, which keeps the caller's order for the rest.
        final Map<Long, KnowledgeEntity> entityIdsMap = getEntityIdsForNM(knowledgeIds);
        List<KnowledgeEntity> entityIds = prepareEntityIds(knowledgeIds, entityIdsMap, retrievalParam.getSearchMode());

        // Group numbers must be attached before setKnowledgeEntities is read by the search,
        // because searchByEmbeddingModel finds them through getKnowledgeEntityWithFormID.
        if(knowledgeWithGroupMap != null) {
            for (KnowledgeEntity knowledgeEntity : entityIds) {
                Map<String, Object> map = knowledgeWithGroupMap.get(String.valueOf(knowledgeEntity.getKnowledgeId()));
                if (map != null) {
                    // The "g" value must be a String[]; any other type throws ClassCastException
                    // here.
                    knowledgeEntity.setGroupNumbers((String[]) map.get("g"));
                }
            }
        }
        retrievalParam.setKnowledgeEntities(entityIds);
        // Returns hits from every split config concatenated without ranking; ordering happens only
        // in the rerank or threshold step.
        List<VectorResult> vectorResults = searchByMode(retrievalParam);

        // 3. 结果过滤
        List<VectorResult> filteredResults = filterEmptyResults(vectorResults);

        // 4. 结果处理(重排或截取)
        List<VectorResult> finalResults = retrievalParam.isRerank()
                ? handleRerank(filteredResults,retrievalParam)
                : applyThresholdAndTopK(filteredResults,retrievalParam);
        //去重
        distinctResults(finalResults);
        // finalResults has already been shrunk in place by distinctResults, so the logged count is
        // the de-duplicated one.
        logger.info("Retrieval completed. Final results count: {}", finalResults.size());
        return finalResults;
    }

    /**
     * Drops hits with no chunk or blank content, so later steps such as distinctResults can call
     * getChunk() without a null check.
     */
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
     * Keeps the first hit for each distinct text and rewrites the list in place, so ranking order
     * survives; for example hits with texts A, B, A become A, B. The list passed in must therefore
     * be modifiable.
     */
    private void distinctResults(List<VectorResult> results) {
        Set<String> set= new HashSet<>(16);
        List<VectorResult> distinctChunks = new ArrayList<>(16);
        for (VectorResult r:results){
            Chunk chunk = r.getChunk();
            // extendContent wins when it is non-blank, otherwise content is compared, so two hits
            // with equal content but different extended text both stay.
            String content=StringUtils.isBlank(chunk.getExtendContent())?chunk.getContent():chunk.getExtendContent();
            if(set.add(content)){
                distinctChunks.add(r);
            }
        }
        results.clear();
        results.addAll(distinctChunks);
    }

    /**
     * 参数校验方法
     */
    private void validateParameters(String query, List<Long> knowledgeIds, String searchMode,
                                  Integer topK, Float threshold, Boolean rerank, String rerankNumber) {
        // Problems are collected instead of thrown one by one, so the caller sees every bad
        // argument in a single IllegalArgumentException joined with "; ".
        List<String> errors = new ArrayList<>();
        
        // 验证必填参数
        if (StringUtils.isBlank(query)) {
            errors.add("query cannot be null or empty");
        }
        
        if (knowledgeIds == null || knowledgeIds.isEmpty()) {
            errors.add("knowledgeIds cannot be null or empty");
        }
        
        if (StringUtils.isBlank(searchMode)) {
            errors.add("searchMode cannot be null or empty");
        } else {
            try {
                RetrievalParam.SearchMode.valueOf(searchMode);
            } catch (IllegalArgumentException e) {
                errors.add("invalid searchMode: " + searchMode);
            }
        }
        
        // topK is required and must be at least 1; null or 0 is rejected.
        if (topK == null || topK <= 0) {
            errors.add("topK must be greater than 0");
        }
        
        // 验证阈值参数
        if (threshold != null && (threshold < 0 || threshold > 1)) {
            errors.add("threshold must be between 0 and 1");
        }
        
        // 验证重排参数
        if (Boolean.TRUE.equals(rerank) && StringUtils.isBlank(rerankNumber)) {
            errors.add("rerankNumber is required when rerank is true");
        }
        
        if (!errors.isEmpty()) {
            String errorMessage = String.join("; ", errors);
            logger.error("Parameter validation failed: {}", errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * 创建参数副本
     */
    private RetrievalParam createParamCopy(RetrievalParam original) {
        // Copies only the scalar settings and leaves the knowledge entity list null, which suits
        // applyThresholdAndTopK since it reads only threshold, topK and the rerank flag.
        RetrievalParam copy = new RetrievalParam();
        copy.setQuery(original.getQuery());
        copy.setSearchMode(original.getSearchMode());
        copy.setTopK(original.getTopK());
        copy.setThreshold(original.getThreshold());
        copy.setRerank(original.isRerank());
        copy.setRerankNumber(original.getRerankNumber());
        return copy;
    }

    /**
     * NOUN searches both chunk types in one query per config, while SYN and SUB each restrict to
     * their single type; the strings go straight to VectorQuery.setChunkTypes.
     */
    private List<VectorResult> searchByMode(RetrievalParam param) {
        switch (param.getSearchMode()) {
            case NOUN:
                return doSearch(param, Arrays.asList("SYN", "SUB"));
            case SYN:
                return doSearch(param, Collections.singletonList("SYN"));
            case SUB:
                return doSearch(param, Collections.singletonList("SUB"));
            default:
                throw new IllegalArgumentException("Unsupported search mode: " + param.getSearchMode());
        }
    }

    /**
     * Returns an empty list when no entity has a non-blank number. With rerank on, each config is
     * asked for topK times RERANK_MULTIPLIER hits, so topK 5 fetches up to 15 per config to give
     * the reranker candidates; without rerank it fetches 5.
     */
    private List<VectorResult> doSearch(RetrievalParam param, List<String> collectionTypes) {
        List<String> entityNumbers = param.getKnowledgeEntities().stream()
                .map(KnowledgeEntity::getEntityNumber)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        if (entityNumbers.isEmpty()) {
            logger.warn("No valid knowledge entities found for search");
            return Collections.emptyList();
        }

        // Same call as in getVectorResults, made with the first entity's knowledge id.
        if(param.getKnowledgeEntities().size()>0) {
            long knowledgeId = param.getKnowledgeEntities().get(0).getKnowledgeId();
            GptasSourceCodeUtil.addGptasSourceColumn(knowledgeId,"");
        }
        // 2. 按EmbeddingModel分组
        Map<DynamicEmbeddingModel, List<SplitConfig>> configsByModel = getConfigsByModel(entityNumbers);

        // 3. 计算每个组的TopK
        int searchTopK = param.isRerank() ? param.getTopK() * RERANK_MULTIPLIER : param.getTopK();

        // 4. 对每个EmbeddingModel组进行查询
        return executeSearchByModels(configsByModel, param, collectionTypes, searchTopK);
    }

    /**
     * Looks up each entity number's split config, skips entities with no config, and buckets
     * configs whose DynamicEmbeddingModel values are equal, so one vector service serves each
     * bucket.
     */
    private Map<DynamicEmbeddingModel, List<SplitConfig>> getConfigsByModel(List<String> entityNumbers) {
        return entityNumbers.stream()
                .map(kmConfigService::getSplitConfig)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(SplitConfig::getDynamicEmbeddingModel));
    }

    /**
     * Concatenates per-model results; any exception from searchByEmbeddingModel propagates and
     * ends the whole retrieval.
     */
    private List<VectorResult> executeSearchByModels(Map<DynamicEmbeddingModel, List<SplitConfig>> configsByModel, 
                                                    RetrievalParam param, List<String> collectionTypes, int searchTopK) {
        List<VectorResult> results = new ArrayList<>();
        
        for (Map.Entry<DynamicEmbeddingModel, List<SplitConfig>> entry : configsByModel.entrySet()) {
            results.addAll(searchByEmbeddingModel(entry.getKey(), entry.getValue(), param, collectionTypes, searchTopK));
        }
        
        return results;
    }

    /**
     * For one embedding model, queries the vector store once per split config, limiting each query
     * to that config's repository, the chosen chunk types and the group ids the user may read.
     */
    private List<VectorResult> searchByEmbeddingModel(DynamicEmbeddingModel model,
                                                     List<SplitConfig> configs, RetrievalParam param,
                                                     List<String> chunkTypes, int searchTopK) {
        logger.info("Searching with model: {}.{}, query: '{}', topK: {}",
                model.getServiceNumber(), model.getModelName(), param.getQuery(), searchTopK);

        // 创建向量服务
        KnowledgeVectorServiceImpl impl = new KnowledgeVectorServiceImpl(model);

        // 创建实体到组实体编号的映射，避免重复查找
        Map<String, String> groupEntityNumberByEntity = param.getKnowledgeEntities().stream()
                .collect(Collectors.toMap(
                    KnowledgeEntity::getEntityNumber,
                    KnowledgeEntity::getGroupEntityNumber,
                    (v1, v2) -> v1 // 如果有重复key，取第一个值
                ));

        // 执行向量搜索
        List<VectorResult> results = new ArrayList<>();
        for (SplitConfig config : configs) {
            try {
                // The config's form id is matched against entity numbers to find both the group
                // entity to query and the KnowledgeEntity carrying any requested group numbers.
                String groupEntityNumber = groupEntityNumberByEntity.get(config.getFormId());
                KnowledgeEntity knowledgeEntity = param.getKnowledgeEntityWithFormID(config.getFormId());
                // A config with no matching entity is skipped rather than failing the search.
                if (knowledgeEntity == null) {
                    continue;
                }

                List<Long> accessibleGroupIds;
                // With requested group numbers, the search covers only those groups that also pass
                // the user's visibility check; otherwise it covers every group the user can see.
                if(knowledgeEntity.getGroupNumbers()!=null&&knowledgeEntity.getGroupNumbers().length>0) {
                    // Reads the ids of groups in the group entity whose number is among the
                    // requested ones, ordered by id and capped at 1000 rows.
                    final DataSet rows = QueryServiceHelper.queryDataSet("", groupEntityNumber, "id", new QFilter[]{
                            new QFilter("number", "in", knowledgeEntity.getGroupNumbers())
                    }, "id",1000);
                    // try-with-resources closes the DataSet once the ids are copied out.
                    try(final DataSet ds=rows){
                        accessibleGroupIds = new ArrayList<>(16);
                        for (final Row row : ds) {
                            accessibleGroupIds.add(row.getLong("id"));
                        }
                    }
                    // Intersection example: requested groups resolve to ids 11 and 12 and the user
                    // may see 12 and 30, so only 12 remains.
                    accessibleGroupIds.retainAll(new HashSet<>(getAccessibleGroupIds(groupEntityNumber)));
                    // When nothing survives, this config is skipped; hits already gathered are kept
                    // and the later configs in this model bucket are still searched.
                    if (accessibleGroupIds.isEmpty()) {
                        logger.info("group not exists.");
                        continue;
                    }
                }else{
                    // getAccessibleGroupIds never returns an empty list, so this branch also
                    // yields a non-empty group list.
                    accessibleGroupIds = getAccessibleGroupIds(groupEntityNumber);
                }
                VectorQuery query=new VectorQuery();
                // Each query targets a single repository, the config's form id.
                query.setRepositoryIds(Collections.singletonList(config.getFormId()));
                // Uses the retrieval's cached embedding of the query for this config's model, or an
                // empty vector when the config has vectors disabled; the raw query text is set
                // too.
                query.setQueryVector(param.getVectors(config));

                if(CollectionUtils.isNotEmpty(chunkTypes))
                    query.setChunkTypes(chunkTypes);
                // Both branches above leave a non-empty list, so a group filter is always applied;
                // a user with no visible group gets the -1 placeholder instead of no filter.
                if(CollectionUtils.isNotEmpty(accessibleGroupIds))
                    query.setGroupIds(accessibleGroupIds);
                query.setQueryText(param.getQuery());
                // searchTopK applies per config, so a bucket of n configs can return up to n times
                // searchTopK hits before ranking.
                query.setTopK(searchTopK);

                List<VectorResult> search = impl.searchByVector(query);
                results.addAll(search);
            } catch (Exception e) {
                logger.error("Error searching with model: " + model.getServiceNumber() + "." + model.getModelName() + " and config: " + config.getFormId(), e);
                throw new RuntimeException(e);
            }
        }
        return results;
    }


    /**
     * Keeps the caller's id order, skipping ids with no loaded entity or a blank entity number.
     */
    private List<KnowledgeEntity> prepareEntityIds(List<Long> knowledgeIds,
                                                 Map<Long, KnowledgeEntity> entityIdsMap, RetrievalParam.SearchMode searchMode) {
        return knowledgeIds.stream()
                .map(entityIdsMap::get)
                .filter(Objects::nonNull)
                .filter(e -> StringUtils.isNotBlank(e.getEntityNumber()))
                .collect(Collectors.toList());
    }
    /**
     * Loads enabled aikm_nounknl_manager records whose id is in the list through
     * BusinessDataReader's cache, and maps each id to a KnowledgeEntity holding the metadata
     * numbers of its nounentityid and kmgroupentityid fields.
     */
    private Map<Long, KnowledgeEntity> getEntityIdsForNM(final List<Long> knowledgeIds) {
        final Map<Long, KnowledgeEntity> entityIdsMap = new HashMap<>();
        try {
            final Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(
                    "aikm_nounknl_manager",
                    new QFilter[]{
                            new QFilter("enable", "=", "1"),
                            new QFilter("id", "in", knowledgeIds)
                    });
            
            for (DynamicObject dynamicObject : result.values()) {
                // A record that fails to resolve is logged and left out, dropping only that id; a
                // failure of the load itself is rethrown unchecked below.
                try {
                    Long id = dynamicObject.getLong("id");
                    String entityId = dynamicObject.getString("nounentityid");
                    String kmgroupEntityId = dynamicObject.getString("kmgroupentityid");

                    String entityNumber = MetadataDao.getNumberById(entityId);
                    String groupEntityNumber = MetadataDao.getNumberById(kmgroupEntityId);
                    
                    entityIdsMap.put(id, new KnowledgeEntity(id, entityNumber, groupEntityNumber));

                } catch (Exception e) {
                    logger.error("Error processing knowledge entity IDs for record: " + dynamicObject, e);
                    // 继续处理下一条记录
                }
            }
        } catch (Exception e) {
            logger.error("Error loading knowledge entities from cache", e);
            throw new RuntimeException(e);
        }
        return entityIdsMap;
    }

    /**
     * 获取当前用户可以访问的知识库分组IDs。
     *
     * @param groupEntityNumber 分组实体编码
     * @return 可访问的分组ID列表
     */
    public List<Long> getAccessibleGroupIds(String groupEntityNumber) {
        // 1. 获取当前用户信息
        long userId = RequestContext.get().getCurrUserId();
        // The user's joined org ids and role ids are fetched once and compared with every group's
        // visibility tags.
        List<Long> userOrgIds = UserServiceHelper.getOrgsUserJoin(userId);
        Set<String> userRoleIds = PermissionServiceHelper.getRolesByUser(userId);
        logger.info(String.format("current user: id:%1s,userOrgIds:%2s,userRoleIds:%2s", userId, userOrgIds, userRoleIds));
        // 2. 从分组实体获取所有知识库分组
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                groupEntityNumber,
                "visiblerole_tag, visibleorg_tag, visibleuser_tag, effectivelogic, visiblerange",
                null
        );
        // All groups of the group entity are loaded with no filter; a group is kept when its range
        // is public or the user passes its tag rules.
        List<Long> accessibleGroupIds = new ArrayList<>();
        // 3. 遍历每个知识分组，判断用户是否有权限访问
        for (DynamicObject group : dynamicObjects) {
            Long groupId = group.getLong("id");
            String visibleRange = group.getString("visiblerange");

            // 如果是公开的，直接添加
            if ("public".equals(visibleRange)) {
                accessibleGroupIds.add(groupId);
                continue;
            }

            // 如果是私有的，检查权限
            String visibleRoles = group.getString("visiblerole_tag");
            String visibleOrgs = group.getString("visibleorg_tag");
            String visibleUsers = group.getString("visibleuser_tag");
            String effectiveLogic = group.getString("effectivelogic");
            logger.info(String.format("visible: visibleRoles:%1s,visibleOrgs:%2s,visibleUsers:%2s", visibleRoles, visibleOrgs, visibleUsers));

            // 如果三者都为空，跳过
            if ((visibleRoles == null || visibleRoles.isEmpty()) &&
                    (visibleOrgs == null || visibleOrgs.isEmpty()) &&
                    (visibleUsers == null || visibleUsers.isEmpty())) {
                // A private group with no role, org or user tag is never visible.
                continue;
            }
            // 检查用户是否有权限访问
            boolean userMatch = false;
            boolean orgMatch = false;
            boolean roleMatch = false;

            // 检查用户可见性
            if (visibleUsers != null && !visibleUsers.isEmpty()) {
                // Tags are comma-separated ids; entries that do not parse as numbers are ignored
                // rather than failing the group.
                String[] userIdArray = visibleUsers.split(",");
                for (String userIdStr : userIdArray) {
                    try {
                        long id = Long.parseLong(userIdStr.trim());
                        if (id == userId) {
                            userMatch = true;
                            break;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // 检查组织可见性
            if (visibleOrgs != null && !visibleOrgs.isEmpty()) {
                String[] orgIdArray = visibleOrgs.split(",");
                for (String orgIdStr : orgIdArray) {
                    try {
                        Long orgId = Long.parseLong(orgIdStr.trim());
                        // Org ids are boxed to Long so contains can match them against the user's
                        // org list.
                        if (userOrgIds.contains(orgId)) {
                            orgMatch = true;
                            break;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // 检查角色可见性
            if (visibleRoles != null && !visibleRoles.isEmpty()) {
                String[] roleIdArray = visibleRoles.split(",");
                for (String roleIdStr : roleIdArray) {
                    try {
                        // Role ids stay strings and are only trimmed before matching the user's
                        // role set.
                        if (userRoleIds.contains(roleIdStr.trim())) {
                            roleMatch = true;
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // 根据有效逻辑判断是否有权限
            boolean hasAccess;
            // With effectivelogic "1", every non-empty tag must match and empty tags are ignored;
            // any other value grants access when any single tag matches. Example: users "7,9",
            // roles "r1", no orgs, and user 9 lacking r1 is denied under "1" but allowed
            // otherwise.
            if ("1".equals(effectiveLogic)) {
                // 所有条件必须同时满足
                hasAccess = true;

                // 需要满足用户条件
                if (visibleUsers != null && !visibleUsers.isEmpty() && !userMatch) {
                    hasAccess = false;
                }
                // 需要满足组织条件
                if (hasAccess && visibleOrgs != null && !visibleOrgs.isEmpty() && !orgMatch) {
                    hasAccess = false;
                }
                // 需要满足角色条件
                if (hasAccess && visibleRoles != null && !visibleRoles.isEmpty() && !roleMatch) {
                    hasAccess = false;
                }
            } else {
                // 任意条件满足即可
                hasAccess = userMatch || orgMatch || roleMatch;
            }

            // 如果有权限，添加到可访问列表
            if (hasAccess) {
                accessibleGroupIds.add(groupId);
            }
        }
        logger.info(String.format("accessibleGroupIds: %1s,", accessibleGroupIds));
        
        // 如果没有可访问的组，添加一个不存在的ID以避免空查询
        if (accessibleGroupIds.isEmpty()) {
            // The -1 placeholder keeps the list non-empty, so searchByEmbeddingModel always sets a
            // group filter; an empty list there would leave the query without group restriction.
            accessibleGroupIds.add(-1L);
        }
        return accessibleGroupIds;
    }


    /**
     * Without a rerank number, falls back to threshold-and-topK ranking on a copy with rerank
     * switched off, so isHigherBetterScenario judges each hit by its similarity type. Otherwise
     * the rerank service is asked for topK results for the query, and those below the threshold
     * are dropped; with the -1 default all pass.
     */
    private List<VectorResult> handleRerank(List<VectorResult> vectorResults,
                                          RetrievalParam param) {
        logger.info("Starting rerank for {} results", vectorResults.size());
        
        if (StringUtils.isBlank(param.getRerankNumber())) {
            logger.info("No rerank number provided, returning original results");
            RetrievalParam noRerankParam = createParamCopy(param);
            noRerankParam.setRerank(false);
            return applyThresholdAndTopK(vectorResults, noRerankParam);
        }

        List<VectorResult> rerankedResults = RerankService.create(param.getRerankNumber())
                .rerankSearchResults(param.getQuery(), vectorResults, param.getTopK());
        
        // Unlike isPassingThreshold, this compares raw scores with no distance inversion and no
        // special case for a zero threshold.
        return rerankedResults.stream()
                .filter(result -> result.getScore() >= param.getThreshold())
                .collect(Collectors.toList());
    }

    /**
     * Filters first, then sorts best-first, then keeps topK; for example threshold 0.8 with cosine
     * hits 0.9, 0.75 and 0.85 and topK 1 leaves only 0.9.
     */
    private List<VectorResult> applyThresholdAndTopK(List<VectorResult> results, RetrievalParam param) {
        return results.stream()
                .filter(result -> isPassingThreshold(result, param))
                .sorted((a, b) -> compareResults(a, b, param))
                .limit(param.getTopK())
                .collect(Collectors.toList());
    }

    /**
     * Orders best-first: cosine or rerank scores descending, other scores such as distances
     * ascending. When two hits disagree, a lower-is-better score s becomes 1 - s, so cosine 0.7
     * against distance 0.2 compares 0.7 with 0.8 and the distance hit comes first.
     */
    private int compareResults(VectorResult a, VectorResult b, RetrievalParam param) {
        boolean aIsHigherBetter = isHigherBetterScenario(a, param);
        boolean bIsHigherBetter = isHigherBetterScenario(b, param);
        
        if (aIsHigherBetter && bIsHigherBetter) {
            // 都是越大越好的情况，降序排序
            return Double.compare(b.getScore(), a.getScore());
        } else if (!aIsHigherBetter && !bIsHigherBetter) {
            // 都是越小越好的情况（如euclidean），升序排序
            return Double.compare(a.getScore(), b.getScore());
        } else {
            // 混合情况：这种情况理论上不应该发生，但为了安全起见
            // 将euclidean距离转换为相似度后再比较
            double normalizedScoreA = aIsHigherBetter ? a.getScore() : (1.0f - a.getScore());
            double normalizedScoreB = bIsHigherBetter ? b.getScore() : (1.0f - b.getScore());
            return Double.compare(normalizedScoreB, normalizedScoreA);
        }
    }

    /**
     * A threshold of 0 or less, including the -1 default, disables filtering. For lower-is-better
     * scores the threshold is inverted, so threshold 0.8 keeps distances up to about 0.2.
     */
    private boolean isPassingThreshold(VectorResult result, RetrievalParam param) {
        // 如果阈值不大于0，表示不进行阈值过滤
        if (param.getThreshold() <= 0) {
            return true;
        }
        
        boolean isHigherBetter = isHigherBetterScenario(result, param);
        if (isHigherBetter) {
            // 越高越好的相似度：相似度 >= 阈值 (例如 0.8)
            return result.getScore() >= param.getThreshold();
        } else {
            // 越低越好的距离度量：距离 <= 反向阈值 (例如 1 - 0.8 = 0.2)
            double invertedThreshold = 1.0f - param.getThreshold();
            return result.getScore() <= invertedThreshold;
        }
    }
    
    /**
      * 判断当前结果是否属于越大越好的场景
     */
    private boolean isHigherBetterScenario(VectorResult result, RetrievalParam param) {
        // 如果使用rerank，默认按越大越好处理
        // 或者如果相似度类型是cosine，则按越大越好处理
        return param.isRerank() ||
               SimilarityType.COSINE.name().equals(result.getSimilarityType());
    }

    /**
     * Resolved view of one knowledge record: its id, the entity number that matches a split
     * config's form id, the group entity number used for visibility checks, and the group numbers
     * a caller asked to search in.
     */
    private static class KnowledgeEntity {
        private final Long knowledgeId;
        private final String entityNumber;
        private final String groupEntityNumber;
        /**
         * Null unless retrievalWithGroups supplied "g" for this id; null or empty means no
         * narrowing by group number.
         */
        private String[] groupNumbers;
        private List<Long> pkId = Collections.emptyList();

        public KnowledgeEntity(Long knowledgeId, String entityNumber, String groupEntityNumber) {
            this.knowledgeId = knowledgeId;
            this.entityNumber = entityNumber;
            this.groupEntityNumber = groupEntityNumber;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getGroupEntityNumber() {
            return groupEntityNumber;
        }

        public Long getKnowledgeId() {
            return knowledgeId;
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
     * 检索参数值对象
     */
    private static class RetrievalParam {
        /**
         * Constant names must match the searchMode strings callers send, since validateParameters
         * and getVectorResults resolve them with valueOf.
         */
        public enum SearchMode {
            NOUN,   // 名词检索 (SYN + SUB)
            SYN,    // 同义词检索
            SUB     // 下位词检索
        }
        private String query;
        /**
         * Set only after entity resolution; getKnowledgeEntityWithFormID iterates it, and a copy
         * from createParamCopy leaves it null.
         */
        private List<KnowledgeEntity> knowledgeEntities;
        private SearchMode searchMode;
        private int topK;
        /**
         * Holds -1 when the caller gave no threshold, which both ranking paths treat as letting
         * every hit through.
         */
        private float threshold;
        private boolean rerank;
        private String rerankNumber;

        // Getters and Setters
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
         * Linear scan returning the first entity whose number equals the form id, or null; formId
         * must not be null because equals is called on it.
         */
        public KnowledgeEntity getKnowledgeEntityWithFormID(String formId) {
            for (KnowledgeEntity knowledgeEntity : knowledgeEntities) {
                if (formId.equals(knowledgeEntity.getEntityNumber())) {
                    return knowledgeEntity;
                }
            }
            return null;
        }
        // 按"模型名_查询文本"缓存向量，避免同一次检索内重复计算
        private final Map<String, List<Float>> vectors = new HashMap<>(16);
        /**
         * Returns an empty list without embedding when the config disables vectors. Otherwise it
         * looks up the key model name, underscore, query text, and on a miss embeds the query with
         * the config's model and stores the result, so a later call of the same retrieval with the
         * same model name and query reuses the stored vector.
         */
        public List<Float> getVectors(SplitConfig config) {
            if(!config.isEnableVector()){
                return Collections.emptyList();
            }
            // The key built here and the one used by put must stay identical, or every call would
            // embed again.
            List<Float> vector = vectors.get(config.getDynamicEmbeddingModel().getModelName()+"_"+getQuery());
            if(vector==null) {
                EmbeddingService embeddingService = EmbeddingFactory.create(config.getDynamicEmbeddingModel());
                EmbeddingVector embeddingVector = embeddingService.embed(getQuery());
                vector = embeddingVector.getVector();
                vectors.put(config.getDynamicEmbeddingModel().getModelName()+"_"+getQuery(),vector);
            }
            return vector;
        }
    }
}
