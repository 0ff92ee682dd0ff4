/* Stand-in of the platform's permission service: the admin user passes every check; others need a
 * grant (perm_grant rows: user or role, entity, permission item) and roles come from perm_userrole. */
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        if (RequestContext.isAdmin(userId)) {
            return true;
        }
        QFilter who = new QFilter("user", "=", userId);
        Set<String> roles = getRolesByUser(userId);
        if (!roles.isEmpty()) {
            who.or(new QFilter("role", "in", roles));
        }
        return !Query.objects("perm_grant", new QFilter[]{who, new QFilter("entitynum", "=", entity),
                new QFilter("permitem", "=", permItem)}, null).isEmpty();
    }

    public static Set<String> getRolesByUser(long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : Query.objects("perm_userrole", new QFilter[]{new QFilter("user", "=", userId)}, null)) {
            roles.add(row.getString("role"));
        }
        return roles;
    }
}
