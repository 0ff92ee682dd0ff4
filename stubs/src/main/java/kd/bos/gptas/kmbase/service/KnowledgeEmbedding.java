/* Stand-in of the platform's knowledge embedding on audit and removal. onAudit reads the entity's
 * split config and, when it enables vectors, replaces the record's chunks in the entity's vector
 * repository: a "_qa" entity writes each {"Q","A"} of inputcontent_tag as a Q and a QA chunk
 * (content {"Q":question}, answer as extend content); a record with a noun writes SYN chunks for the
 * noun and its synonyms and SUB chunks for its subsets (inputcontent_tag "syn"/"sub" {"n","s"};
 * content the term, extend content the noun); any other record writes its segmententity rows
 * (segment_tag) as TEXT chunks, or, without segments, inputcontent_tag split by the chunk size.
 * Chunks carry the record id as knowledge id and group_id as group. With the index enabled it then
 * calls every EmbeddingTransactionHandler. onRemove deletes the chunks and calls deleteAll. split
 * (the knowledge save's isNeedSplit) makes the segmententity rows anew from inputcontent_tag.
 */
package kd.bos.gptas.kmbase.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.common.VectorServiceImpl;
import kd.bos.gptas.kmbase.parser.FileParseFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KnowledgeEmbedding {
    private static final Log log = LogFactory.getLog(KnowledgeEmbedding.class);

    public static void onAudit(String entityNumber, DynamicObject data) {
        SplitConfig config = KMConfigService.create().getSplitConfig(entityNumber);
        if (config == null || !config.isEnableVector()) {
            return;
        }
        VectorServiceImpl service = new KnowledgeVectorServiceImpl(config.getDynamicEmbeddingModel());
        Long id = data.getLong("id");
        service.delete(entityNumber, VectorServiceImpl.chunkIds(entityNumber, id));
        List<Chunk> chunks = chunks(entityNumber, config, data);
        if (!chunks.isEmpty() && !service.batchSave(entityNumber, chunks)) {
            throw new KDBizException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR.toErrorCode());
        }
        if (config.isEnableIndex()) {
            for (EmbeddingTransactionHandler handler : ServiceLoader.load(EmbeddingTransactionHandler.class)) {
                if (handler.getChunkCount(data) > 0) {
                    handler.save(entityNumber, config, data, n -> log.info("{} {}: {} index chunks embedded", entityNumber, id, n));
                }
            }
        }
    }

    public static void onRemove(String entityNumber, DynamicObject data) {
        SplitConfig config = KMConfigService.create().getSplitConfig(entityNumber);
        if (config == null) {
            return;
        }
        VectorServiceImpl service = new KnowledgeVectorServiceImpl(config.getDynamicEmbeddingModel());
        service.delete(entityNumber, VectorServiceImpl.chunkIds(entityNumber, data.getLong("id")));
        if (config.isEnableIndex()) {
            for (EmbeddingTransactionHandler handler : ServiceLoader.load(EmbeddingTransactionHandler.class)) {
                handler.deleteAll(entityNumber, config, data);
            }
        }
    }

    private static List<Chunk> chunks(String entityNumber, SplitConfig config, DynamicObject data) {
        List<Chunk> chunks = new ArrayList<>();
        String input = data.getString("inputcontent_tag");
        String noun = data.getString("noun");
        if (entityNumber.endsWith("_qa")) {
            for (Object item : parse(input, JSONArray.class, new JSONArray())) {
                JSONObject qa = item instanceof JSONObject ? (JSONObject) item : new JSONObject();
                String question = qa.getString("Q");
                if (question != null && !question.isBlank()) {
                    String content = new JSONObject().fluentPut("Q", question).toJSONString();
                    add(chunks, entityNumber, data, 0, "Q", content, qa.getString("A"));
                    add(chunks, entityNumber, data, 0, "QA", content, qa.getString("A"));
                }
            }
        } else if (noun != null && !noun.isBlank()) {
            add(chunks, entityNumber, data, 0, "SYN", noun, noun);
            JSONObject terms = parse(input, JSONObject.class, new JSONObject());
            for (String type : new String[]{"syn", "sub"}) {
                JSONArray list = terms.getJSONArray(type);
                for (int i = 0; list != null && i < list.size(); i++) {
                    String term = list.getJSONObject(i).getString("s");
                    if (term != null && !term.isBlank()) {
                        add(chunks, entityNumber, data, 0, type.toUpperCase(), term, noun);
                    }
                }
            }
        } else {
            for (DynamicObject row : data.getDynamicObjectCollection("segmententity")) {
                String text = row.getString("segment_tag");
                if (text != null && !text.isBlank()) {
                    add(chunks, entityNumber, data, row.getLong("id"), "TEXT", text, null);
                }
            }
            if (chunks.isEmpty() && input != null && !input.isBlank()) {
                for (String text : FileParseFactory.split(input, "paragraph", FileParseFactory.chunkSize(config))) {
                    add(chunks, entityNumber, data, 0, "TEXT", text, null);
                }
            }
        }
        return chunks;
    }

    public static void split(String entityNumber, DynamicObject data) {
        String input = data.getString("inputcontent_tag");
        DynamicObjectCollection rows = data.getDynamicObjectCollection("segmententity");
        rows.clear();
        for (String text : FileParseFactory.split(input == null ? "" : input, "paragraph", FileParseFactory.chunkSize(KMConfigService.create().getSplitConfig(entityNumber)))) {
            DynamicObject row = rows.addNew();
            row.set("segment_tag", text);
            row.set("segmenttype", "TEXT");
            row.set("seq", rows.size());
        }
    }

    /** Chunk ids are the row id when there is one, else derived from the record id and the chunk's sequence. */
    private static void add(List<Chunk> chunks, String entityNumber, DynamicObject data, long rowId, String type, String content, String extend) {
        long knowledgeId = data.getLong("id");
        int seq = chunks.size() + 1;
        Chunk chunk = new Chunk(rowId > 0 ? rowId : knowledgeId * 4096 + seq, entityNumber, knowledgeId, content);
        chunk.setChunkType(type);
        chunk.setExtendContent(extend);
        chunk.setChunkSeq(seq);
        chunk.setGroupId(data.getLong("group_id"));
        chunks.add(chunk);
    }

    private static <T> T parse(String json, Class<T> type, T empty) {
        try {
            T value = json == null || json.isBlank() ? null : JSON.parseObject(json, type);
            return value == null ? empty : value;
        } catch (RuntimeException notJson) {
            return empty;
        }
    }
}
