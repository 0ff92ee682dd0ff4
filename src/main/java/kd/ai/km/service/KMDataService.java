/*
 * Declares the knowledge-base lookups of group visibility, sub-groups and the manager record of a
 * QA entity; the static create() always returns a new KMDataServiceImpl.
 */
package kd.ai.km.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface KMDataService {
    static KMDataService create() {
        return new KMDataServiceImpl();
    }

    List<Long> getAccessibleGroupIds(String groupEntityNumber);

    DynamicObject getManagerByQAEntityNumber(String qaEntityNumber);

    List<Long> getAllSubGroupIds(String groupEntityNumber, Long groupId);
}
