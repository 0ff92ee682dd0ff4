/* Stand-in of the platform's permission service: the admin user passes every check; others need a
 * grant (perm_grant rows: user or role, entity, permission item) and roles come from perm_userrole.
 * The assignment members record and withdraw grants. */
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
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

    /** Records a grant of one permission item on an entity to a user or a role. */
    public static void assignPermission(Long userId, String roleId, String entity, String permItem) {
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_grant");
        grant.set("user", userId == null ? 0L : userId);
        grant.set("role", roleId);
        grant.set("entitynum", entity);
        grant.set("permitem", permItem);
        DataStore.save(grant);
    }

    /** Withdraws every grant on an entity from a user or a role; from no user and no (or a blank) role, none. */
    public static void unassignPermission(Long userId, String roleId, String entity) {
        if (userId == null && (roleId == null || roleId.isEmpty())) {
            return;
        }
        DeleteServiceHelper.delete("perm_grant", new QFilter[]{userId != null ? new QFilter("user", "=", userId)
                : new QFilter("role", "=", roleId), new QFilter("entitynum", "=", entity)});
    }

    public static Set<String> getRolesByUser(long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : Query.objects("perm_userrole", new QFilter[]{new QFilter("user", "=", userId)}, null)) {
            roles.add(row.getString("role"));
        }
        return roles;
    }
}
