/*
 * Maps a manager number to the names of the entities its manager record references, by querying
 * the manager entity on number and resolving the stored metadata id through EntityMetadataCache.
 */
package kd.ai.nm.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class NMManageUtils {
    private static final String ENTITY_NOUN_MANAGER = "aikm_nounknl_manager";

    private static final String PROP_NUMBER = "number";

    private static final String PROP_NOUN_ENTITY_ID = "nounentityid";

    private static final String PROP_KM_GROUP_ENTITY_ID = "kmgroupentityid";

    /**
     * Reads the noun entity id column, then converts that metadata id into the entity's name.
     */
    public static String getNMEntityNumber(String nmManagerNumber) {
        DynamicObject nmManager = QueryServiceHelper.queryOne(ENTITY_NOUN_MANAGER, PROP_NOUN_ENTITY_ID, new QFilter[]{new QFilter(PROP_NUMBER, QCP.equals, nmManagerNumber)});
        if (null == nmManager) {
            // An unknown manager number yields an empty string rather than null; isKnlExsit relies
            // on this by checking for blank.
            return "";
        }

        String nmId = nmManager.getString(PROP_NOUN_ENTITY_ID);
        MainEntityType nmEntityType = EntityMetadataCache.getDataEntityTypeById(nmId);
        return nmEntityType.getName();

    }

    /**
     * Same lookup as getNMEntityNumber, but reads the group entity id column instead.
     */
    public static String getNMGroupEntityNumber(String nmManagerNumber) {
        DynamicObject nmManager = QueryServiceHelper.queryOne(ENTITY_NOUN_MANAGER, PROP_KM_GROUP_ENTITY_ID, new QFilter[]{new QFilter(PROP_NUMBER, QCP.equals, nmManagerNumber)});
        if (null == nmManager) {
            return "";
        }

        String nmGroupId = nmManager.getString(PROP_KM_GROUP_ENTITY_ID);
        MainEntityType nmGroupEntityType = EntityMetadataCache.getDataEntityTypeById(nmGroupId);
        return nmGroupEntityType.getName();

    }
}
