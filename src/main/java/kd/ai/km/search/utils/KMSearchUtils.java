/*
 * Turns vector retrieval hits into KMSearchResult records, one per hit and in input order.
 * getKMSearchResultByVector is the entry point. It first loads all bos_attachment rows for the
 * hits' knowledge ids in one query. For each chunk it then picks the display text by chunk type,
 * using getQAChunkContent for QA and Q chunks. It fills the file fields from one of the private
 * setters: Q-type hits query their own entity for an attachment, an associated knowledge or a
 * name, and other hits use the preloaded attachment rows or the entity's name. Everything is
 * static and keeps no state between calls.
 */
package kd.ai.km.search.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.km.search.model.KMSearchResult;
import kd.ai.km.service.KMDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;

/**
 * 向量检索结果转搜索结果格式工具类
 */
public class KMSearchUtils {

    /**
     * A null or empty input returns an empty list before any database query runs.
     */
    public static List<KMSearchResult> getKMSearchResultByVector(List<VectorResult> vectorResults,
                                                                 boolean formatChunk, boolean isRelativeUrl, boolean isQContentOnly) {
        if (CollectionUtils.isEmpty(vectorResults)) {
            return new ArrayList<>(0);
        }
        // Knowledge ids become strings for the "in" filter on finterid, so one query covers all
        // hits.
        List<String> knlIds = vectorResults.stream().map(v -> v.getChunk().getKnowledgeId().toString()).collect(Collectors.toList());
        //查询附件信息
        DynamicObjectCollection attachments = QueryServiceHelper.query("bos_attachment", "fattachmentname,fbilltype,finterid,fextname,ffileid,fattachmentsize",
                new QFilter[]{new QFilter("finterid", "in", knlIds)});
        // A knowledge record with several attachment rows keeps its first one.
        Map<Long, DynamicObject> attachmentMap = attachments.stream().collect(Collectors.toMap(a -> a.getLong("finterid"), a -> a, (a, b) -> a));

        List<KMSearchResult> results = new ArrayList<>(vectorResults.size());
        for (VectorResult vectorResult : vectorResults) {
            KMSearchResult result = new KMSearchResult();
            Chunk chunk = vectorResult.getChunk();
            String entityId = chunk.getEntityId();
            result.setBusinessId(0L);
            String chunkType = chunk.getChunkType();
            // Both "QA" and "Q" chunks count as question-type, which decides both the chunk text
            // and the source of the file fields below.
            boolean isQ = "QA".equals(chunkType) || "Q".equals(chunkType);
            // Q 类型且只取问题内容时，直接使用 content
            if ("Q".equals(chunkType) && isQContentOnly){
                result.setChunk(chunk.getContent());
            }else if(isQ){
                // QA chunks, and Q chunks when isQContentOnly is false, may get "" here when the
                // JSON has no question.
                result.setChunk(getQAChunkContent(chunk,formatChunk));
            }else if ("TEXT".equals(chunkType)){
                // TEXT chunks prefer extendContent when it is non-empty; with extendContent "" or
                // null the raw content is used.
                if(StringUtils.isNotEmpty(chunk.getExtendContent())){
                    result.setChunk(chunk.getExtendContent());
                }else{
                    result.setChunk(chunk.getContent());
                }
            } else {
                result.setChunk(chunk.getContent());
            }
            // extendContent is copied for every chunk type, whichever text was chosen above.
            result.setExtendContent(chunk.getExtendContent());
            result.setChunkId(chunk.getId());
            Long knlId = chunk.getKnowledgeId();
            result.setFileId(knlId);
            // Question-type hits ignore attachmentMap and look up their own entity instead.
            if (isQ) {
                //查询单据附件或单据
                DynamicObject attachment = QueryServiceHelper.queryOne(entityId, "attachment.fbasedataid_id", new QFilter[]{new QFilter("id", "=", knlId)});
                String associateKnlName = getAssociateKnlName(entityId, chunk.getKnowledgeId());
                // An attachment id of 0 counts as no attachment. The order of choice is
                // attachment, then associated knowledge, then the record name with the manager
                // name.
                if (null != attachment && 0 != attachment.getLong("attachment.fbasedataid_id")) {
                    setQAResultWithAttachment(result, attachment.getLong("attachment.fbasedataid_id"), isRelativeUrl);
                } else if (StringUtils.isNotBlank(associateKnlName)) {
                    setQAResultWithAssociateKnl(result, entityId, knlId, associateKnlName);
                } else {
                    setQAResultWithoutAttchAndKnl(result, entityId, knlId);
                }
            } else {
                // 根据knowledgeId与文件id映射
                if (attachmentMap.containsKey(knlId)) {
                    // Hits whose knowledge id has a bos_attachment row take file details from that
                    // preloaded row with no further query.
                    DynamicObject attachmentInfo = attachmentMap.get(knlId);
                    setDocResultWithAttachment(result, attachmentInfo, isRelativeUrl);
                } else {
                    //查询单据
                    setDocResultWithoutAttachment(result, entityId, knlId);
                }
            }
            // These fields are the same for every branch: businessId and pageNum are 0, and repoId
            // repeats the knowledge id also stored as fileId.
            result.setNeedCached(true);
            // Order follows the chunk's sequence number and similarity is the vector score, so
            // callers can sort either way.
            result.setOrder(chunk.getChunkSeq());
            result.setPageNum(0);
            result.setRepoId(knlId);
            result.setSimilarity(vectorResult.getScore());
            result.setEntityID(entityId);
            results.add(result);
        }
        return results;
    }

    /**
     * 获取问答内容
     *
     * @param chunk       chunk
     * @param formatChunk 是否格式化为文本
     * @return 问答内容，如果问不存在，则问答内容为空，不作为搜索返回
     */
    public static String getQAChunkContent(Chunk chunk, boolean formatChunk) {
        // Content is expected to be a JSON object holding the question under "Q"; the answer is
        // taken from extendContent, not from the JSON.
        String chunkContent = chunk.getContent();
        // A blank content yields "", which the caller stores as the chunk text.
        if (StringUtils.isBlank(chunkContent)) {
            return "";
        }
        String extendContent = chunk.getExtendContent();
        // A null answer becomes "" so the formatted or JSON output never contains the text "null".
        if (null == extendContent) {
            extendContent = "";
        }
        try {
            JSONObject qaJson = JSON.parseObject(chunkContent);
            // A missing or blank "Q" returns "", matching the javadoc rule that such items carry
            // no content.
            if (!qaJson.containsKey("Q") || StringUtils.isBlank(qaJson.getString("Q"))) {
                return "";
            }
            String question = qaJson.getString("Q");
            String result;
            // With formatting, Q "How?" and extendContent "Yes" give the localized question label,
            // then "How?", a newline, the answer label and "Yes".
            if (formatChunk) {
                result = ResManager.loadKDString("问题：", "KMSearchUtils_0", "ai-km") + question + "\n" + ResManager.loadKDString("答案：", "KMSearchUtils_1", "ai-km") + extendContent;
            } else {
                // Without formatting, "A" is overwritten with extendContent, so {"Q":"How?"}
                // becomes {"Q":"How?","A":"Yes"}.
                qaJson.put("A", extendContent);
                result = qaJson.toJSONString();
            }
            return result;
        } catch (Exception ignore) {
            // Any parse failure, such as non-JSON content, falls back to content and answer joined
            // by "-", for example "abc-Yes".
            return chunkContent + "-" + extendContent;
        }
    }

    /**
     * 查询关联知识
     *
     * @param qaEntityNumber qaEntityNumber
     * @param qaKnlId        qaKnlId
     * @return 关联知识名称
     */
    private static String getAssociateKnlName(String qaEntityNumber, Long qaKnlId) {
        // A missing record returns "". A present record can still return a null name, which the
        // caller's isNotBlank check treats as no associated knowledge.
        DynamicObject qaKnlData = QueryServiceHelper.queryOne(qaEntityNumber, "associateknl.name", new QFilter[]{new QFilter("id", "=", qaKnlId)});
        if (null == qaKnlData) {
            return "";
        }
        return qaKnlData.getString("associateknl.name");
    }

    /**
     * 单据中有附件
     *
     * @param result           result
     * @param attachmentId     attachmentId
     * @param isRelativeUrl    是否使用相对路径
     */
    private static void setQAResultWithAttachment(KMSearchResult result, Long attachmentId, boolean isRelativeUrl) {
        // The id comes from the entity's attachment field and is looked up in bd_attachment, not
        // in the bos_attachment table used for document hits.
        DynamicObject attachmentInfo = QueryServiceHelper.queryOne("bd_attachment", "name,size,url,type", new QFilter[]{new QFilter("id", "=", attachmentId)});
        String fileName = attachmentInfo.getString("name");
        String fileSize = attachmentInfo.getString("size");
        String fileUrl = attachmentInfo.getString("url");
        String fileExtName = attachmentInfo.getString("type");
        result.setFileName(fileName);
        result.setFilePath(fileUrl);
        result.setFileType(fileExtName);
        result.setFileSize(fileSize);
        result.setTitle(fileName);
        // isRelativeUrl keeps the stored url; otherwise UrlService turns it into a preview URL.
        result.setUrl(isRelativeUrl ? fileUrl : UrlService.getAttachmentPreviewUrl(fileUrl));
    }

    /**
     * 单据中无附件，有关联知识
     *
     * @param result         result
     * @param qaEntityNumber qaEntityNumber
     * @param qaKnlId        qaKnlId
     * @param associateKnlName associateKnlName
     */
    private static void setQAResultWithAssociateKnl(KMSearchResult result, String qaEntityNumber, Long qaKnlId, String associateKnlName) {
        // If the record is not found, the result keeps no file fields.
        DynamicObject qaData = QueryServiceHelper.queryOne(qaEntityNumber, "name", new QFilter[]{new QFilter("id", "=", qaKnlId)});
        if (null != qaData) {
            String qaName = qaData.getString("name");
            result.setFileName(associateKnlName);
            // Url and filePath hold the QA record's name rather than a link, while the title and
            // file name show the associated knowledge.
            result.setUrl(qaName);
            result.setFilePath(qaName);
            result.setTitle(associateKnlName);
            result.setFileType("bill");
            result.setFileSize("0");
            result.setSource("bill");
        }
    }

    /**
     * 单据中无附件，无关联知识
     *
     * @param result         result
     * @param qaEntityNumber qaEntityNumber
     * @param qaKnlId        qaKnlId
     */
    private static void setQAResultWithoutAttchAndKnl(KMSearchResult result, String qaEntityNumber, Long qaKnlId) {
        DynamicObject knlData = QueryServiceHelper.queryOne(qaEntityNumber, "name", new QFilter[]{new QFilter("id", "=", qaKnlId)});
        if (null != knlData) {
            String knlName = knlData.getString("name");
            // The title joins the manager's localized name and the record name, so manager "HR"
            // and record "Leave" give "HR-Leave".
            DynamicObject manager = KMDataService.create().getManagerByQAEntityNumber(qaEntityNumber);
            String kmName = manager.getLocaleString("name").getLocaleValue();
            String title = kmName + "-" + knlName;
            result.setFileName(title);
            result.setUrl(knlName);
            result.setFilePath(knlName);
            result.setTitle(title);
            result.setFileType("bill");
            result.setFileSize("0");
            result.setSource("bill");
        }
    }

    /**
     * Fills the result from the preloaded bos_attachment row. ffileid serves as both filePath and
     * the base of the url.
     */
    private static void setDocResultWithAttachment(KMSearchResult result, DynamicObject attachmentInfo, boolean isRelativeUrl) {
        result.setFileName(attachmentInfo.getString("fattachmentname"));
        String url = attachmentInfo.getString("ffileid");
        result.setFilePath(url);
        result.setFileType(attachmentInfo.getString("fextname"));
        String attachmentSize = attachmentInfo.getString("fattachmentsize");
        // A blank size leaves fileSize unset rather than storing an empty string.
        if (StringUtils.isNotBlank(attachmentSize)) {
            result.setFileSize(attachmentSize);
        }
        result.setTitle(attachmentInfo.getString("fattachmentname"));
        result.setUrl(isRelativeUrl ? url : UrlService.getAttachmentPreviewUrl(url));
    }

    /**
     * 文档知识无附件，使用单据名称
     *
     * @param result       result
     * @param entityNumber entityNumber
     * @param knlId        knlId
     */
    private static void setDocResultWithoutAttachment(KMSearchResult result, String entityNumber, Long knlId) {
        // Document hits without an attachment row fall back to the entity's name. The result stays
        // without file fields when the record is missing.
        DynamicObject knlData = QueryServiceHelper.queryOne(entityNumber, "name", new QFilter[]{new QFilter("id", "=", knlId)});
        if (null != knlData) {
            String knlName = knlData.getString("name");
            result.setFileName(knlName);
            result.setUrl(knlName);
            result.setFilePath(knlName);
            result.setTitle(knlName);
            result.setFileType("bill");
            result.setFileSize("0");
            result.setSource("bill");
        }
    }

}
