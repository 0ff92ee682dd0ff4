/* Stand-in of the platform's embedding transaction handler: extra chunk writers (loaded by ServiceLoader) run when an audited record is embedded or removed. */
package kd.bos.gptas.kmbase.service;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.km.split.SplitConfig;

public interface EmbeddingTransactionHandler {
    int getChunkCount(DynamicObject data);

    void save(String entityId, SplitConfig splitConfig, DynamicObject data, Consumer<Integer> consumer);

    void deleteAll(String entityId, SplitConfig splitConfig, DynamicObject data);
}
