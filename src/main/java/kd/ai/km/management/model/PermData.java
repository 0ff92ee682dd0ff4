/*
 * The user and role lists of a permission panel (admin, edit, audit, view), read from the panel's
 * multi-select fields or from the comma-separated *_tag fields of a manager record.
 */
package kd.ai.km.management.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Holds one list of user ids and one list of role ids for each of the four permission kinds; the
 * role lists keep ids as strings, the user lists as longs.
 */
public class PermData {
    private final List<Long> adminUsers;
    private final List<String> adminRoles;
    private final List<Long> editUsers;
    private final List<String> editRoles;
    private final List<Long> auditUsers;
    private final List<String> auditRoles;
    private final List<Long> viewUsers;
    private final List<String> viewRoles;

    /**
     * Stores each list as given, with no copy, so later changes to a caller's list show here; none
     * may be null, since isAllEmpty calls isEmpty on every one.
     */
    public PermData(List<Long> adminUsers, List<String> adminRoles, List<Long> editUsers, List<String> editRoles,
                    List<Long> auditUsers, List<String> auditRoles, List<Long> viewUsers, List<String> viewRoles) {
        this.adminUsers = adminUsers;
        this.adminRoles = adminRoles;
        this.editUsers = editUsers;
        this.editRoles = editRoles;
        this.auditUsers = auditUsers;
        this.auditRoles = auditRoles;
        this.viewUsers = viewUsers;
        this.viewRoles = viewRoles;
    }

    /**
     * Maps each row of a multi-select collection through the given reader; any other field value,
     * such as null, gives a new empty list rather than null.
     */
    private static <T> List<T> fromField(IDataModel model, String field, Function<DynamicObject, T> id) {
        Object rows = model.getValue(field);
        return rows instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) rows).stream().map(id).collect(Collectors.toList()) : new ArrayList<>();
    }

    /**
     * Users and roles are read from the same fbasedataid_id column, as Long for users and String
     * for roles, and are passed in the constructor's order of admin, edit, audit and view.
     */
    public static PermData fromModel(IDataModel model) {
        Function<DynamicObject, Long> user = r -> r.getLong("fbasedataid_id");
        Function<DynamicObject, String> role = r -> r.getString("fbasedataid_id");
        return new PermData(fromField(model, "perm_admin_user", user), fromField(model, "perm_admin_role", role),
                fromField(model, "perm_edit_user", user), fromField(model, "perm_edit_role", role),
                fromField(model, "perm_audit_user", user), fromField(model, "perm_audit_role", role),
                fromField(model, "perm_view_user", user), fromField(model, "perm_view_role", role));
    }

    /**
     * Splits on commas, trims each piece and drops blank ones; a null field gives an empty list.
     * For example, " 12, ,34," gives ["12", "34"].
     */
    private static List<String> split(DynamicObject data, String field) {
        List<String> values = new ArrayList<>();
        String text = data.getString(field);
        if (text != null) {
            for (String v : text.split(",")) {
                if (!v.trim().isEmpty()) {
                    values.add(v.trim());
                }
            }
        }
        return values;
    }

    /**
     * Long.valueOf throws NumberFormatException on any piece that is not a whole number, so
     * "12,ab" fails the whole read.
     */
    private static List<Long> splitLong(DynamicObject data, String field) {
        return split(data, field).stream().map(Long::valueOf).collect(Collectors.toList());
    }

    public static PermData fromDynamicObject(DynamicObject data) {
        return new PermData(splitLong(data, "adminuser_tag"), split(data, "adminrole_tag"),
                splitLong(data, "edituser_tag"), split(data, "editrole_tag"),
                splitLong(data, "audituser_tag"), split(data, "auditrole_tag"),
                splitLong(data, "viewuser_tag"), split(data, "viewrole_tag"));
    }

    /**
     * Joins with commas and no spaces, the form split reads back: [12, 34] becomes "12,34". A null
     * list gives "".
     */
    public static String convertToString(List<?> values) {
        return values == null ? "" : values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * True only when all eight lists are empty; one user or role in any of them makes it false.
     */
    public boolean isAllEmpty() {
        return adminUsers.isEmpty() && adminRoles.isEmpty() && editUsers.isEmpty() && editRoles.isEmpty()
                && auditUsers.isEmpty() && auditRoles.isEmpty() && viewUsers.isEmpty() && viewRoles.isEmpty();
    }

    public List<Long> getAdminUsers() {
        return adminUsers;
    }

    public List<String> getAdminRoles() {
        return adminRoles;
    }

    public List<Long> getEditUsers() {
        return editUsers;
    }

    public List<String> getEditRoles() {
        return editRoles;
    }

    public List<Long> getAuditUsers() {
        return auditUsers;
    }

    public List<String> getAuditRoles() {
        return auditRoles;
    }

    public List<Long> getViewUsers() {
        return viewUsers;
    }

    public List<String> getViewRoles() {
        return viewRoles;
    }
}
