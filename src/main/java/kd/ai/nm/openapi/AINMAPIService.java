/*
 * Exposes two open API endpoints over the noun library entity aikm_nounknl_manager: one lists
 * every library with its group, and the other runs a similarity search through AINMServiceImpl.
 * Both first call checkViewPermission, which asks PermissionServiceHelper whether the current
 * request user holds the given permission item on that entity in the gai app, and throws
 * KDBizException with code 109 if not. No failure is thrown out to the API caller on the listed
 * paths; each is logged and turned into CustomApiResult.fail with a string code.
 */
package kd.ai.nm.openapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nm.service.AINMServiceImpl;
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
 * 名词库 API
 */
@ApiController(value = "ainm", desc = "名词库管理")
public class AINMAPIService {
    private static final Log logger = LogFactory.getLog(AINMAPIService.class);
    /**
     * Passed as the system type argument to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "ai-km";

    private void checkViewPermission() {
        // 验证权限
        boolean hasViewRight = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                "gai",
                "aikm_nounknl_manager",
                "47150e89000000ac");// 查看：47150e89000000ac
        // A false result ends the caller by exception, and getList and retrieval catch it and
        // return fail code 1002.
        if(!hasViewRight) {
            throw new KDBizException(new ErrorCode("109",
                    ResManager.loadKDString("没有名词库管理的【查询】权限。",
                            "AINMAPIService_0", SYSTEM_TYPE, new Object[0])));
        }
    }

    /**
     * 获取名词库列表
     *
     * @return 名词库列表
     */
    @ApiPostMapping("ainm/getlist")
    public CustomApiResult<List<Map<String, String>>> getList() {
        // The two try levels keep the error codes apart. A permission failure is thrown before the
        // query and reaches the outer catch, which gives 1002. Any exception inside the query
        // block, including a KDBizException, is caught by the inner catch and gives 1001.
        try {
            checkViewPermission();
            // The filter id != 0 leaves out the row whose id is 0, and the results are ordered by
            // number. Try-with-resources closes the DataSet even when iteration throws.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "aikm_nounknl_manager",
                    "aikm_nounknl_manager",
                    "id,number,name,desc,group.id,group.number,group.name,enable ",
                    new QFilter[]{new QFilter("id", "!=", 0)},
                    "number")) {
                List<Map<String, String>> list = new ArrayList<>(16);
                // Each row becomes a flat string map. The dotted group fields are renamed with
                // underscores, so group.number becomes group_number, and every value, including id
                // and enable, is read as a string.
                for (Row row : ds) {
                    Map<String, String> map = new HashMap<>(16);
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
            } catch (Exception ex) {
                logger.error("getList",ex);
                return CustomApiResult.fail("1001", ex.getMessage());
            }
        } catch (KDBizException ex) {
            logger.error("getList",ex);
            return CustomApiResult.fail("1002", ex.getMessage());
        }
    }

    /**
     * 名词库检索
     *
     * @param query         问题
     * @param knowledgeIds  名词库ID
     * @param searchMode    检索模式
     * @param topK          最相似的K项
     * @param threshold     阈值
     * @param rerank        是否启用重排
     * @param rerankNumber  重排服务编码
     * @return 检索结果列表
     */
    @ApiPostMapping("ainm/retrieval")
    public CustomApiResult<List<VectorResult>> retrieval(@ApiParam("问题") String query,
                                               @ApiParam("名词库Id") List<Long> knowledgeIds,
                                               @ApiParam("检索模式") String searchMode,
                                               @ApiParam("TopK") Integer topK,
                                               @ApiParam("阈值") Float threshold,
                                               @ApiParam("是否启用重排") Boolean rerank,
                                               @ApiParam("重排服务编码") String rerankNumber) {
        try {
            // The return value of this call is not used, so only an exception it throws can stop
            // the request.
            AILicenseeUtils.hasKMLicense();  // 验证是否有知识库授权
            checkViewPermission();

            AINMServiceImpl ainmService = new AINMServiceImpl();
            // No parameter is checked here; query, ids, mode, topK, threshold and the rerank
            // settings all go to the service unchanged.
            List<VectorResult> retrievalList = ainmService.retrieval(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber);
            return CustomApiResult.success(retrievalList);
        } catch (KDBizException ex) {
            logger.error("AINMAPIService retrieval", ex);
            return CustomApiResult.fail("1002", ex.getMessage());
        }
    }
}
