/*
 * Turns a knowledge document's segment sub-entries into vector chunks and writes or deletes them
 * through KMIndexServiceImpl. Every sub-row of every segmententity row is one chunk keyed by the
 * sub-row id, so getChunkCount, save and deleteAll all walk the same two-level structure. Before
 * saving, the knowledge record bound to the document entity (its id looked up from the entity
 * number without the _index suffix) is loaded so its source column can be registered.
 */
package kd.ai.km.management.index;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.common.GptasErrorCode;
import kd.bos.gptas.kmbase.service.EmbeddingTransactionHandler;
import kd.bos.gptas.utils.GptasSourceCodeUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KMIndexHandler implements EmbeddingTransactionHandler {

    private static final String INDEX = "_index";


    private static final Log logger = LogFactory.getLog(KMIndexHandler.class);

    public KMIndexHandler() {
    }

    /**
     * Sums the sub-entry sizes across segments. For example, segments with 3 and 2 sub-rows give
     * 5.
     */
    public int getChunkCount(DynamicObject data) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection("segmententity");
        int count = 0;

        for (DynamicObject row : rows) {
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
            count += subRows.size();
        }

        return count;
    }

    public void save(String entityId, SplitConfig splitConfig, DynamicObject data, Consumer<Integer> consumer) {
        // The index entity name is the document entity plus _index. KMIndexServiceImpl sees the
        // suffix already present and does not add it again.
        entityId = entityId + INDEX;
        List<Chunk> chunkList = new ArrayList<>(16);
        DynamicObjectCollection rows = data.getDynamicObjectCollection("segmententity");

        for (DynamicObject row : rows) {
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");

            for (DynamicObject subRow : subRows) {
                long id = subRow.getLong("id");
                // The chunk content is the sub-row's qindex text, and the chunk is linked back to
                // the document through data's id.
                Chunk chunk = new Chunk(id, entityId, data.getLong("id"), subRow.getString("qindex"));
                chunk.setGroupId(data.getLong("group_id"));
                chunk.setChunkType("TEXT");
                chunkList.add(chunk);
            }
        }

        // 添加 source code
        String realEntityId = MetadataDao.getIdByNumber(entityId.substring(0, entityId.length() - INDEX.length()), MetaCategory.Entity);
        DynamicObject knowledgeDynamicObject = BusinessDataServiceHelper.loadSingle("aikm_knl_manager", new QFilter[]{new QFilter("kmentityid", "=", realEntityId)});
        if(knowledgeDynamicObject != null){
            long knowledgeId = knowledgeDynamicObject.getLong("id");
            String bizNumber = knowledgeDynamicObject.getString("number");
            GptasSourceCodeUtil.addGptasSourceColumn(knowledgeId, bizNumber);
        }

        // With no sub-rows nothing is written and the consumer is never called.
        if (!chunkList.isEmpty()) {
            KMIndexServiceImpl kmIndexService = new KMIndexServiceImpl(splitConfig.getDynamicEmbeddingModel());
            kmIndexService.addEmbeddingCompleteListener(consumer::accept);
            boolean result = kmIndexService.batchSave(entityId, chunkList);
            // A false result from batchSave becomes a KDBizException with the vector-store write
            // error code, so the failure reaches the caller.
            if (!result) {
                throw new KDBizException(GptasErrorCode.VECTOR_STORE_WRITE_ERROR.toErrorCode(), new Object[0]);
            }
        }

    }

    public void deleteAll(String entityId, SplitConfig splitConfig, DynamicObject data) {
        entityId = entityId + INDEX;
        List<Long> deleteList = new ArrayList<>(16);
        DynamicObjectCollection rows = data.getDynamicObjectCollection("segmententity");

        for (DynamicObject row : rows) {
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");

            for (DynamicObject subRow : subRows) {
                long id = subRow.getLong("id");
                deleteList.add(id);
            }
        }

        // Deletes exactly the sub-row ids that save used as chunk ids. An empty document makes no
        // service call.
        if (!deleteList.isEmpty()) {
            KMIndexServiceImpl kmIndexService = new KMIndexServiceImpl(splitConfig.getDynamicEmbeddingModel());
            kmIndexService.delete(entityId, deleteList);
        }

    }
}
