/*
 * Exposes three OpenAPI POST endpoints under aikm. One lists every knowledge-base manager record,
 * and two run a knowledge search through AIKMServiceImpl, with or without extra QFilter
 * conditions. Every endpoint first calls checkViewPermission, which throws KDBizException when the
 * current user lacks the given permission item on aikm_knl_manager. The search endpoints run the
 * license check before that. Search results come back as VectorResult lists and KMSearchUtils
 * converts them into KMSearchResult, with the Q_CONTENT_ONLY mode changing that conversion.
 * Failures are caught per endpoint and returned through CustomApiResult.fail with a code and the
 * exception message.
 */
package kd.ai.km.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.km.search.model.KMSearchResult;
import kd.ai.km.search.utils.KMSearchUtils;
import kd.ai.km.service.AIKMServiceImpl;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.utils.AILicenseeUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 通用知识库管理开放接口
 */
@ApiController(value = "aikm", desc = "通用知识库管理")
public class AIKMAPIService {

    private static final Log logger = LogFactory.getLog(AIKMAPIService.class);

    private static final String SYSTEM_TYPE = "ai-km";


    /**
     * 查看权限校验
     */
    private void checkViewPermission() {
        // Checks the current request user against app "gai", entity aikm_knl_manager and the
        // permission item code given here.
        boolean hasViewRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "gai", "aikm_knl_manager", "47150e89000000ac");
        // A missing permission becomes a KDBizException with error code 109. Each caller's
        // KDBizException catch turns this into a 1002 result.
        if (!hasViewRight) {
            throw new KDBizException(new ErrorCode("109", ResManager.loadKDString("没有通用知识库的【查询】权限。", "AIKMAPIService_0", SYSTEM_TYPE, new Object[0])));
        }
    }

    /**
     * 查询通用知识库列表
     */
    @ApiPostMapping("aikm/getlist")
    public CustomApiResult<List<Map<String,String>>> getList() {
        // Nested tries split failures. A permission failure reaches the outer catch (1002). Any
        // exception while querying or building rows, including a KDBizException, is caught by the
        // inner catch (1001).
        try {
            checkViewPermission();
            // Selects every manager row whose id is not 0, sorted by number. Try-with-resources
            // closes the DataSet on both return and failure.
            try (DataSet ds = QueryServiceHelper.queryDataSet("aikm_knl_manager", "aikm_knl_manager", "id,number,name,desc,group.id,group.number,group.name,enable ",
                    new QFilter[] {
                            new QFilter("id", "!=", 0)
                    }, "number")) {
                List<Map<String,String>> list = new ArrayList<>(16);
                Iterator<Row> iterator = ds.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // One map per row. Group columns are flattened into group_id, group_number and
                    // group_name, and each value is the row's string form, which may be null.
                    Map<String,String> map = new HashMap<>(16);
                    map.put("id", row.getString("id"));
                    map.put("number", row.getString("number"));
                    map.put("name", row.getString("name"));
                    map.put("desc", row.getString("desc"));
                    map.put("enable", row.getString("enable"));
                    map.put("group_id", row.getString("group.id"));
                    map.put("group_number", row.getString("group.number"));
                    map.put("group_name", row.getString("group.name"));
                    list.add(map);
                }
                return CustomApiResult.success(list);
            } catch (Exception ex){
                logger.error("getList",ex);
                // The query failure's message goes back to the caller under code 1001.
                return CustomApiResult.fail("1001", ex.getMessage());
            }
        } catch (KDBizException ex) {
            logger.error("getList",ex);
            // Reached when checkViewPermission rejects the user.
            return CustomApiResult.fail("1002", ex.getMessage());
        }
    }

    /**
     * 通用检索服务——API
     */
    @ApiPostMapping("aikm/retrieval")
    public CustomApiResult<List<KMSearchResult>> retrieval(@ApiParam("问题") String query,
                                                            @ApiParam("知识库Id") List<Long> knowledgeIds,
                                                            @ApiParam("检索模式") String searchMode,
                                                            @ApiParam("TopK") Integer topK,
                                                            @ApiParam("阈值") Float threshold,
                                                            @ApiParam("是否启用重排") Boolean rerank,
                                                            @ApiParam("重排服务编码") String rerankNumber) {
        // Only KDBizException is turned into a fail result here. Any other exception leaves the
        // method.
        try {
            // The license and permission checks both run before any search is started.
            AILicenseeUtils.hasKMLicense();
            checkViewPermission();
            AIKMServiceImpl aikmService = new AIKMServiceImpl();
            List<VectorResult> retrievalList = aikmService.retrieval(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);
            // The search mode string is compared exactly, case included. Any other value, or null,
            // gives false.
            boolean isQContentOnly = "Q_CONTENT_ONLY".equals(searchMode);
            // The search hits are converted with the two fixed true flags plus the Q_CONTENT_ONLY
            // flag computed just above.
            List<KMSearchResult> result = KMSearchUtils.getKMSearchResultByVector(retrievalList, true, true, isQContentOnly);
            return CustomApiResult.success(result);
        } catch (KDBizException ex) {
            logger.error("retrieval",ex);
            return CustomApiResult.fail("1002", ex.getMessage());
        }
    }

    /**
     * 带过滤条件的通用检索服务——API
     */
    @ApiPostMapping("aikm/retrievalwithfilters")
    public CustomApiResult<List<KMSearchResult>> retrievalWithFilters(@ApiParam("问题") String query,
                                                                @ApiParam("知识库Id") List<Long> knowledgeIds,
                                                                @ApiParam("检索模式") String searchMode,
                                                                @ApiParam("TopK") Integer topK,
                                                                @ApiParam("阈值") Float threshold,
                                                                @ApiParam("是否启用重排") Boolean rerank,
                                                                @ApiParam("重排服务编码") String rerankNumber,
                                                                @ApiParam("过滤条件") List<QFilter> filters ) {
        try {
            AILicenseeUtils.hasKMLicense();
            checkViewPermission();
            AIKMServiceImpl aikmService = new AIKMServiceImpl();
            // Identical flow to retrieval, except the caller's QFilter list is passed on to
            // retrievalWithFilter unchanged.
            List<VectorResult> retrievalList = aikmService.retrievalWithFilter(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, filters);
            boolean isQContentOnly = "Q_CONTENT_ONLY".equals(searchMode);
            List<KMSearchResult> result = KMSearchUtils.getKMSearchResultByVector(retrievalList, true, true, isQContentOnly);
            return CustomApiResult.success(result);
        } catch (KDBizException ex) {
            // The log tag here is retrievalwithfilter, but the endpoint name is
            // retrievalwithfilters. Search logs by the singular form to find these entries.
            logger.error("retrievalwithfilter",ex);
            return CustomApiResult.fail("1002", ex.getMessage());
        }
    }

}
