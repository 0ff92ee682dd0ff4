/*
 * Knowledge-base twin of NMDataServiceImpl: group visibility and sub-groups are read the same way,
 * and the manager record is found in aikm_knl_manager by the metadata id of its QA entity.
 */
package kd.ai.km.service;

import kd.ai.nm.service.NMDataServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class KMDataServiceImpl extends NMDataServiceImpl implements KMDataService {
    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";

    @Override
    public DynamicObject getManagerByQAEntityNumber(String qaEntityNumber) {
        String qaEntityId = MetadataDao.getIdByNumber(qaEntityNumber, MetaCategory.Entity);
        return BusinessDataServiceHelper.loadSingle(
                ENTITY_KM_MANAGER,
                new QFilter[]{new QFilter("kmqaentityid", QCP.equals, qaEntityId)});
    }
}
