/* Stand-in of the platform's org service: superiors follow the parent of bos_org rows. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class OrgUnitServiceHelper {
    /**
     * The viewNumber argument is ignored here, so superiors always follow the single parent_id
     * chain of bos_org rows. The platform follows the parent links of the named organisation view.
     */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = DataStore.loadById("bos_org", orgId);
        while (org != null && org.getLong("parent_id") != 0 && !superiors.contains(org.getLong("parent_id"))) {
            superiors.add(org.getLong("parent_id"));
            org = DataStore.loadById("bos_org", org.getLong("parent_id"));
        }
        return superiors;
    }
}
