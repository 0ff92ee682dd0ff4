/* Stand-in of the platform's user service: a user's orgs are the "orgs" list of its bos_user row. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class UserServiceHelper {
    public static List<Long> getOrgsUserJoin(long userId) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject user = DataStore.loadById("bos_user", userId);
        if (user != null && user.getString("orgs") != null) {
            for (String org : user.getString("orgs").split(",")) {
                if (!org.trim().isEmpty()) {
                    orgs.add(Long.parseLong(org.trim()));
                }
            }
        }
        return orgs;
    }
}
