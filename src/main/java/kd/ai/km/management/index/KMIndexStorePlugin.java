/*
 * Vector store plug-in of the knowledge-base index. Index chunks are the questions kept in the
 * sub-rows (subentryentity, qindex) of a document's segments. Before they are stored, each one gets
 * the text of the segment holding its sub-row as extend content, so a hit on an index question shows
 * that segment and de-duplicates against the segment's own TEXT chunk. The document is read from the
 * repository id without its _index suffix. Search and delete need nothing extra.
 */
package kd.ai.km.management.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.common.vectordb.VectorStorePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KMIndexStorePlugin implements VectorStorePlugin {

    @Override
    public void beforeSave(String repositoryId, List<Chunk> chunks) {
        String entityNumber = repositoryId.endsWith("_index") ? repositoryId.substring(0, repositoryId.length() - "_index".length()) : repositoryId;
        Map<Long, DynamicObject> documents = new HashMap<>(16);
        for (Chunk chunk : chunks) {
            DynamicObject document = documents.computeIfAbsent(chunk.getKnowledgeId(),
                    id -> BusinessDataServiceHelper.loadSingle(entityNumber, new QFilter[]{new QFilter("id", "=", id)}));
            if (document == null) {
                continue;
            }
            for (DynamicObject row : document.getDynamicObjectCollection("segmententity")) {
                for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
                    if (chunk.getId().equals(subRow.getLong("id"))) {
                        chunk.setExtendContent(row.getString("segment_tag"));
                    }
                }
            }
        }
    }
}
