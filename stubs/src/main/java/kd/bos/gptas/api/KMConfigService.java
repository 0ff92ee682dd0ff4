/* Stand-in of the platform's knowledge config service: the split config of a form is its
 * bos_knl_kmconfig row, found by kmformid.id (the form number), read from the fields vector,
 * enableindex, indexmethod (vector service number), modeltype (embedding model, its number) and
 * chunksize. No row gives null.
 */
package kd.bos.gptas.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KMConfigService {
    public static KMConfigService create() {
        return new KMConfigService();
    }

    public SplitConfig getSplitConfig(String formId) {
        if (formId == null || formId.isEmpty()) {
            return null;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_knl_kmconfig",
                new QFilter[]{new QFilter("kmformid.id", "=", formId)});
        if (row == null) {
            return null;
        }
        Object modelType = row.get("modeltype");
        String modelName = modelType instanceof DynamicObject ? ((DynamicObject) modelType).getString("number") : row.getString("modeltype_id");
        return new SplitConfig(formId, row.getBoolean("vector"), row.getBoolean("enableindex"),
                new DynamicEmbeddingModel(row.getString("indexmethod"), modelName), row.getInt("chunksize"));
    }
}
