/*
 * Maps a knowledge-base manager number to the number of the knowledge entity its manager record
 * references: the knowledge twin of NMManageUtils.getNMEntityNumber. The stored form id is turned
 * into its number through the form metadata, as KMManager does for the same column, so a base
 * whose form is gone yields no number here and the caller's entity lookup reports it.
 */
package kd.ai.km.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class KMManageUtils {
    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";

    private static final String PROP_KM_ENTITY_ID = "kmentityid";

    /**
     * An unknown manager number yields an empty string rather than null, as for noun libraries.
     */
    public static String getKMEntityNumber(String kmManagerNumber) {
        DynamicObject kmManager = QueryServiceHelper.queryOne(ENTITY_KM_MANAGER, PROP_KM_ENTITY_ID,
                new QFilter[]{new QFilter("number", QCP.equals, kmManagerNumber)});
        if (null == kmManager) {
            return "";
        }
        return MetadataDao.getNumberById(kmManager.getString(PROP_KM_ENTITY_ID));
    }
}
