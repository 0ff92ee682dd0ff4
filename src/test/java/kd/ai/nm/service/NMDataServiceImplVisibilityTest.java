/*
 * Checks NMDataService lookups against group rows written through console lines.
 * getAccessibleGroupIds filters groups by visible range and by user, org and role conditions
 * combined under AND or OR. getAllSubGroupIds follows the long number, and isKnlExsit is checked
 * on an unknown entity. A fresh service is created for each call, and the current user is set by
 * the console or directly on the request context, then restored to user 1 in a finally block.
 */
package kd.ai.nm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Script;

class NMDataServiceImplVisibilityTest {
    @Test
    void groupsVisibleByUserOrgAndRoleUnderAndOrOr() {
        // User 80 belongs to org 900 and holds role r1. Group 2 requires user, org and role
        // together (logic 1), and all match; group 3 requires role r2, which user 80 lacks. Group
        // 4 needs either user 81 or org 900 (logic 2), and the org matches; group 5 sets no
        // condition.
        Script.run("user 1", "design aikm_vis_group BaseFormModel G",
                "data bos_user {\"id\":80,\"orgs\":\"900\"}",
                "data perm_userrole {\"user\":80,\"role\":\"r1\"}",
                "data aikm_vis_group {\"id\":1,\"number\":\"pub\",\"visiblerange\":\"public\"}",
                "data aikm_vis_group {\"id\":2,\"number\":\"and-ok\",\"visiblerange\":\"condition\",\"effectivelogic\":\"1\",\"visibleuser_tag\":\"80\",\"visibleorg_tag\":\"900\",\"visiblerole_tag\":\"r1\"}",
                "data aikm_vis_group {\"id\":3,\"number\":\"and-no\",\"visiblerange\":\"condition\",\"effectivelogic\":\"1\",\"visibleuser_tag\":\"80\",\"visiblerole_tag\":\"r2\"}",
                "data aikm_vis_group {\"id\":4,\"number\":\"or-ok\",\"visiblerange\":\"condition\",\"effectivelogic\":\"2\",\"visibleuser_tag\":\"81\",\"visibleorg_tag\":\"900\"}",
                "data aikm_vis_group {\"id\":5,\"number\":\"empty\",\"visiblerange\":\"condition\",\"effectivelogic\":\"2\"}",
                "user 80");
        try {
            // Group 5 is not returned, so a condition group with nothing set lets no user see it.
            assertEquals(List.of(1L, 2L, 4L), NMDataService.create().getAccessibleGroupIds("aikm_vis_group"));
            // User 82 has no org or role rows, so only the public group 1 remains.
            RequestContext.get().setCurrUserId(82);
            assertEquals(List.of(1L), NMDataService.create().getAccessibleGroupIds("aikm_vis_group"));
        } finally {
            Script.run("user 1");
        }
    }

    @Test
    void subGroupsFollowTheLongNumber() {
        Script.run("user 1", "design aikm_sub_group BaseFormModel G",
                "data aikm_sub_group {\"id\":11,\"number\":\"a\",\"longnumber\":\"a\"}",
                "data aikm_sub_group {\"id\":12,\"number\":\"b\",\"longnumber\":\"a.b\",\"parent\":11}",
                "data aikm_sub_group {\"id\":13,\"number\":\"c\",\"longnumber\":\"a.b.c\",\"parent\":12}",
                "data aikm_sub_group {\"id\":14,\"number\":\"ab\",\"longnumber\":\"ab\"}");
        // Each list includes the group itself. Group 14's long number ab starts with the letter a
        // but is not under a, so it is left out of group 11's sub groups.
        assertEquals(List.of(12L, 13L), NMDataService.create().getAllSubGroupIds("aikm_sub_group", 12L));
        assertEquals(List.of(11L, 12L, 13L), NMDataService.create().getAllSubGroupIds("aikm_sub_group", 11L));
        // An entity that does not exist gives false rather than an error.
        assertFalse(NMDataService.create().isKnlExsit("nosuch", 11L));
    }
}
