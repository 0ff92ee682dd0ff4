/*
 * Declares lookups for organization filters, record existence, manager records and group id lists;
 * the static create() always returns a new NMDataServiceImpl, so no instance is cached or shared.
 */
package kd.ai.nm.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface NMDataService {
    static NMDataService create(){
        return new NMDataServiceImpl();
    }

    /**
     * 获取上级组织过滤条件
     * @param viewNumber 组织视图编码
     * @param orgId 组织id
     * @return 过滤条件
     */
    QFilter getNMGroupFilter(String viewNumber, Long orgId);

    boolean isKnlExsit(String nmNumber,Long id);

    DynamicObject getManagerByNMEntityNumber(String nmEntityNumber);

    DynamicObject getManagerByGroupEntityNumber(String groupEntityNumber);

    List<Long> getAllSubGroupIds(String groupEntityNumber, Long groupId);

    List<Long> getAccessibleGroupIds(String groupEntityNumber);
}
