/*
 * Form metadata work on a knowledge base's forms: the knowledge twin of NMDesignerData, whose code
 * does the work. A knowledge base's forms are named by its aikm_knl_manager record.
 */
package kd.ai.km.base;

import java.util.Map;
import java.util.function.BiConsumer;

import kd.ai.nm.base.NMDesignerData;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class KMDesignerData {
    public static Map<String, Object> deleteFormMetadataIfNotNull(String formID) {
        return NMDesignerData.deleteFormMetadataIfNotNull(formID);
    }

    /** Returns the designer's save result. */
    public static Map<String, Object> modifyMetadata(String id, BiConsumer<FormMetadata, EntityMetadata> consumer) {
        return NMDesignerData.modifyMetadata(id, consumer);
    }

    /** Gives the knowledge form of the base with this number its index sub-entry table. */
    public static void upgrade(String number) {
        NMDesignerData.upgrade("aikm_knl_manager", "kmentityid", number);
    }
}
