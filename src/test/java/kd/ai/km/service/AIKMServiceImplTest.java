/*
 * Exercises AIKMServiceImpl retrieval both directly and through Script calls, against small bases
 * built by seed. Each base kbN (id N) gets knowledge, QA and group forms, and two bos_knl_kmconfig
 * rows with vector search and a local model. It also gets the three-paragraph HR handbook uploaded
 * into group "policy". Those paragraphs come back as three TEXT chunks, so a plain search of a
 * base yields three hits, or four once one more chunk is added. The tests cover search modes,
 * ordering, threshold and topK cuts, reranking, record filters, group limits, index chunks and
 * argument validation.
 */
package kd.ai.km.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.ai.km.search.utils.KMSearchUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.utils.GptasSourceCodeUtil;
import kd.bos.host.Script;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class AIKMServiceImplTest {
    /**
     * Three paragraphs separated by blank lines; each one is found as its own chunk.
     */
    static final String HR = "年假制度：员工满一年享受五天年假，满十年享受十天年假。\n\n报销制度：差旅费用需在出差结束后十五天内提交发票报销。\n\n加班制度：工作日加班按一点五倍工资计算。";
    /**
     * JUnit builds a fresh test instance per method, so each test gets its own service object.
     */
    final AIKMServiceImpl km = new AIKMServiceImpl();

    /** A base "kbN" (id N) with its QA form, configs and the handbook uploaded into group "policy"; returns the group id. */
    static long seed(int n, boolean index) throws Exception {
        // The file name carries n so each base's attachment and URL can be told apart; the a2 test
        // expects hr7101.txt.
        Path file = Files.createTempDirectory("kb").resolve("hr" + n + ".txt");
        Files.writeString(file, HR);
        String kb = "kb" + n;
        Script.run("user 1 admin", "design " + kb + " KMModel 知识", "design " + kb + "_qa KMModel 问答", "design " + kb + "_group BaseFormModel 分组",
                "data aikm_knl_manager {\"id\":" + n + ",\"number\":\"" + kb + "\",\"name\":\"人事库\",\"enable\":\"1\",\"kmentityid\":\"" + kb
                        + "\",\"kmgroupentityid\":\"" + kb + "_group\",\"kmqaentityid\":\"" + kb + "_qa\"}",
                "data bos_knl_kmconfig {\"kmformid\":\"" + kb + "\",\"vector\":true,\"enableindex\":" + index + ",\"modeltype\":\"local\"}",
                "data bos_knl_kmconfig {\"kmformid\":\"" + kb + "_qa\",\"vector\":true,\"modeltype\":\"local\"}",
                "api aikmins/uploadfile {\"repoId\":" + n + ",\"groupNumber\":\"policy\",\"file\":\"@" + file + "\"}");
        return groupId(n, "policy");
    }

    static long groupId(int n, String number) {
        String row = Script.last("query kb" + n + "_group id {\"number\":\"" + number + "\"}");
        // Keeps only the digits of the result line, so the query must return exactly one row. Two
        // rows would run their ids together into one wrong number.
        return Long.parseLong(row.replaceAll("[^0-9]", ""));
    }

    /** Stores a record as its bill screen would and audits it. */
    static void audit(String entity, long id, String json) {
        // The record is stored unaudited (status B), then passed to the audit operation, which
        // must report success.
        Script.run("data " + entity + " {\"id\":" + id + ",\"status\":\"B\"," + json + "}");
        assertTrue(OperationServiceHelper.executeOperate("audit", entity, new Object[]{id}, OperateOption.create()).isSuccess());
    }

    static List<String> types(List<VectorResult> hits) {
        // Chunk types in hit order; for example, [QA, TEXT] for TEXT_QA with topK 2.
        return hits.stream().map(h -> h.getChunk().getChunkType()).collect(Collectors.toList());
    }

    @Test
    void a2EndpointsRefuseAndTheCodeBehindReturnsRankedHitsWithFileFields() throws Exception {
        seed(7101, false);
        String args = "{\"query\":\"年假有几天\",\"knowledgeIds\":[7101],\"searchMode\":\"TEXT_ONLY\",\"topK\":3,\"threshold\":0.1,\"rerank\":false}";
        // Both endpoints answer 1002 even for user 1 admin, while the service method behind them
        // still returns ranked hits.
        assertTrue(Script.last("api aikm/retrieval " + args).contains("\"errorCode\":\"1002\""));
        assertTrue(Script.last("api aikm/retrievalwithfilters " + args).contains("\"errorCode\":\"1002\""));
        List<VectorResult> hits = km.retrieval("年假有几天", List.of(7101L), "TEXT_ONLY", 3, 0.1f, false, null);
        assertTrue(hits.get(0).getChunk().getContent().contains("年假制度"));
        // Adds a second attachment row, copy.txt, for the hit's knowledge id. The converted result
        // must still name hr7101.txt as both file name and title.
        Script.run("data bos_attachment {\"finterid\":\"" + hits.get(0).getChunk().getKnowledgeId() + "\",\"fattachmentname\":\"copy.txt\"}");
        var result = KMSearchUtils.getKMSearchResultByVector(hits, true, true, false).get(0);
        assertEquals("hr7101.txt|hr7101.txt", result.getFileName() + "|" + result.getTitle());
        assertTrue(result.getUrl().endsWith("/hr7101.txt"));
    }

    @Test
    void a3ModesFiltersRerankSdkAndConversion() throws Exception {
        long group = seed(7201, false);
        audit("kb7201_qa", 72011, "\"name\":\"年假问答\",\"group_id\":" + group
                + ",\"inputcontent_tag\":\"[{\\\"Q\\\":\\\"年假有几天\\\",\\\"A\\\":\\\"满一年五天\\\"}]\"");
        List<Long> ids = List.of(7201L);
        // Q_CONTENT_ONLY returns just the question, as the JSON {"Q":...} without the answer.
        assertEquals("{\"Q\":\"年假有几天\"}", km.retrieval("年假有几天", ids, "Q_CONTENT_ONLY", 1, null, false, null).get(0).getChunk().getContent());
        assertEquals(List.of("Q"), types(km.retrieval("年假有几天", ids, "Q_ONLY", 1, null, false, null)));
        assertEquals(List.of("QA"), types(km.retrieval("年假有几天", ids, "QA_ONLY", 1, null, false, null)));
        assertEquals(List.of("TEXT"), types(km.retrieval("年假有几天", ids, "TEXT_ONLY", 1, null, false, null)));
        // TEXT_QA mixes both kinds; with topK 2, the QA pair ranks above the best text chunk.
        assertEquals(List.of("QA", "TEXT"), types(km.retrieval("年假有几天", ids, "TEXT_QA", 2, null, false, null)));
        // rerank true needs a rerankNumber, here "rr"; a threshold of 0 lets every score through
        // before the rerank picks one.
        List<VectorResult> reranked = km.retrieval("报销期限", ids, "TEXT_ONLY", 1, 0f, true, "rr");
        assertTrue(reranked.size() == 1 && reranked.get(0).getChunk().getContent().contains("报销"));
        List<QFilter> none = List.of(new QFilter("name", "=", "nothing"));
        // The filter matches no record. The last argument decides whether that still gives all
        // three text chunks (true) or none (false).
        assertEquals(3, km.retrievalWithFilter("年假", ids, "TEXT_ONLY", 5, null, false, null, none, true).size());
        assertEquals(0, km.retrievalWithFilter("年假", ids, "TEXT_ONLY", 5, null, false, null, none, false).size());
        // retrievalForSDK is passed form numbers instead of knowledge ids (ids null) and returns
        // plain maps with a "chunk" entry.
        List<Map<String, Object>> sdk = km.retrievalForSDK("加班工资", null, "TEXT_ONLY", 1, null, false, null, List.of("kb7201"));
        assertTrue(String.valueOf(sdk.get(0).get("chunk")).contains("加班制度"));
        // A QA chunk is rendered as question and answer lines built from content Q and
        // extendContent, and titled with the base name and record name joined by "-".
        String converted = Script.last("call AIKMServiceImpl convertToKMSearchResults [[{\"chunk\":{\"id\":72011,\"entityId\":\"kb7201_qa\",\"knowledgeId\":72011,"
                + "\"content\":\"{\\\"Q\\\":\\\"年假有几天\\\"}\",\"extendContent\":\"满一年五天\",\"chunkType\":\"QA\"},\"score\":0.9,\"similarityType\":\"COSINE\"}],\"QA_ONLY\"]");
        assertTrue(converted.contains("问题：年假有几天\\n答案：满一年五天") && converted.contains("人事库-年假问答"), converted);
    }

    @Test
    void a5IndexChunksAreFoundMergedAndRemovedWithTheDocument() throws Exception {
        long group = seed(7301, true);
        audit("kb7301", 73011, "\"name\":\"考勤\",\"group_id\":" + group + ",\"segmententity\":[{\"id\":73012,\"segment_tag\":\"迟到三次扣除全勤奖。\","
                + "\"subentryentity\":[{\"id\":73013,\"qindex\":\"上班晚到会怎样处罚\"}]}]");
        // The query matches the record's qindex text, not its segment, so the top hit comes from
        // the kb7301_index entity, with the segment text as extendContent.
        List<VectorResult> hits = km.retrieval("上班晚到会怎样处罚", List.of(7301L), "TEXT_ONLY", 5, null, false, null);
        assertEquals("kb7301_index 迟到三次扣除全勤奖。", hits.get(0).getChunk().getEntityId() + " " + hits.get(0).getChunk().getExtendContent());
        // Four hits: the three handbook chunks plus the audited record's chunk.
        assertEquals(4, hits.size());
        assertEquals("kb7301", GptasSourceCodeUtil.getSourceColumns().get(7301L));
        assertTrue(Script.last("api aikmins/delete {\"repoId\":7301,\"groupNumber\":\"policy\",\"ids\":[73011]}").contains("\"status\":true"));
        hits = km.retrieval("上班晚到会怎样处罚", List.of(7301L), "TEXT_ONLY", 5, null, false, null);
        // Deleting the record through the endpoint also removes its chunks, leaving the three
        // handbook chunks.
        assertTrue(hits.size() == 3 && hits.stream().noneMatch(h -> h.getChunk().getKnowledgeId() == 73011L));
    }

    @Test
    void hitsComeBestFirstCutByThresholdAndTopK() throws Exception {
        seed(7401, false);
        List<VectorResult> all = km.retrieval("报销发票", List.of(7401L), "TEXT_ONLY", 3, null, false, null);
        assertEquals(3, all.size());
        assertTrue(all.get(0).getChunk().getContent().contains("报销制度"));
        assertTrue(all.get(0).getScore() >= all.get(1).getScore() && all.get(1).getScore() >= all.get(2).getScore());
        assertEquals(1, km.retrieval("报销发票", List.of(7401L), "TEXT_ONLY", 1, null, false, null).size());
        // A threshold halfway between the first two scores keeps only the first; for example,
        // scores 0.8 and 0.6 give a cut of 0.7.
        float cut = (all.get(0).getScore() + all.get(1).getScore()) / 2;
        assertEquals(1, km.retrieval("报销发票", List.of(7401L), "TEXT_ONLY", 3, cut, false, null).size());
    }

    @Test
    void groupNumbersRestrictTheSearch() throws Exception {
        seed(7501, false);
        Script.run("api aikmins/newknowledge {\"repoId\":7501,\"groupNumber\":\"dorm\",\"name\":\"宿舍\",\"content\":\"宿舍管理：年假期间宿舍照常开放。\"}");
        // Each map names a knowledge id under "k" and optional group numbers under "g".
        Map<String, Object> dorm = Map.of("k", 7501L, "g", new String[]{"dorm"});
        List<VectorResult> hits = km.retrievalWithGroups("年假", List.of(dorm), "TEXT_ONLY", 5, null, false, null);
        assertEquals(1, hits.size());
        assertEquals(groupId(7501, "dorm"), hits.get(0).getChunk().getGroupId());
        // Without "g", the whole base is searched: three handbook chunks plus the dorm chunk.
        assertEquals(4, km.retrievalWithGroups("年假", List.of(Map.of("k", 7501L)), "TEXT_ONLY", 5, null, false, null).size());
        // An unknown group number yields nothing rather than falling back to the whole base.
        assertTrue(km.retrievalWithGroups("年假", List.of(Map.of("k", 7501L, "g", new String[]{"none"})), "TEXT_ONLY", 5, null, false, null).isEmpty());
        seed(7502, false);
        // kb7502, unrestricted, gives its three chunks, while the 7501 entry with an unknown group
        // adds none.
        hits = km.retrievalWithGroups("年假", List.of(Map.of("k", 7502L), Map.of("k", 7501L, "g", new String[]{"none"})), "TEXT_ONLY", 5, null, false, null);
        assertEquals(List.of("kb7502", "kb7502", "kb7502"), hits.stream().map(h -> h.getChunk().getEntityId()).toList());
    }

    @Test
    void aRecordFilterTooLargeForTheQueryLimitsOnlyItsOwnKnowledge() throws Exception {
        seed(7601, false);
        seed(7602, false);
        // 3334 extra status-C rows make kb7602's record-filter id list too large for one query.
        // Hits must still come from both bases, so only kb7602's part is affected.
        Script.run(IntStream.range(0, 3334).mapToObj(i -> "data kb7602 {\"id\":" + (760200 + i) + ",\"name\":\"批量\",\"status\":\"C\"}").toArray(String[]::new));
        List<QFilter> audited = List.of(new QFilter("status", "=", "C"));
        List<VectorResult> hits = km.retrievalWithFilter("年假", List.of(7601L, 7602L), "TEXT_ONLY", 6, null, false, null, audited, true);
        assertEquals(List.of("kb7601", "kb7602"), hits.stream().map(h -> h.getChunk().getEntityId()).distinct().sorted().toList());
    }

    @Test
    void badArgumentsAreListedInOneException() {
        // Blank query, unknown mode ANY, topK 0 and threshold 2 are all reported together, joined
        // by "; " in one message.
        String error = Script.last("call AIKMServiceImpl retrieval [\" \",[1],\"ANY\",0,2,false,null]");
        assertEquals("error: query cannot be null or empty; invalid searchMode: ANY; topK must be greater than 0; threshold must be between 0 and 1", error);
        // With rerank true and rerankNumber null, that rule is reported on its own.
        assertEquals("error: rerankNumber is required when rerank is true", Script.last("call AIKMServiceImpl retrieval [\"年假\",[1],\"TEXT_ONLY\",1,null,true,null]"));
    }
}
