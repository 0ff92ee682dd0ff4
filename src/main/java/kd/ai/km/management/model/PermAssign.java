/*
 * Grants and withdraws the permission items of a knowledge entity for users and roles through the
 * platform's permission service. Each permission type stands for a set of items: view alone for
 * VIEW and AUDIT, view, new, modify and delete for EDIT and ADMIN.
 */
package kd.ai.km.management.model;

import java.util.Arrays;
import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermAssign {
    private static final String ITEM_VIEW = "47150e89000000ac";
    private static final String ITEM_NEW = "47156aff000000ac";
    private static final String ITEM_MODIFY = "4715a0df000000ac";
    private static final String ITEM_DELETE = "4715e1f1000000ac";

    public enum PermItemType {
        ADMIN(ITEM_VIEW, ITEM_NEW, ITEM_MODIFY, ITEM_DELETE),
        EDIT(ITEM_VIEW, ITEM_NEW, ITEM_MODIFY, ITEM_DELETE),
        AUDIT(ITEM_VIEW),
        VIEW(ITEM_VIEW);

        private final List<String> items;

        PermItemType(String... items) {
            this.items = Arrays.asList(items);
        }

        public List<String> getItems() {
            return items;
        }
    }

    public static void assignUser(List<String> entityNumbers, List<Long> users, PermItemType type) {
        for (String entity : entityNumbers) {
            for (Long user : users) {
                type.getItems().forEach(item -> PermissionServiceHelper.assignPermission(user, null, entity, item));
            }
        }
    }

    public static void assignRole(List<String> entityNumbers, List<String> roles, PermItemType type) {
        for (String entity : entityNumbers) {
            for (String role : roles) {
                type.getItems().forEach(item -> PermissionServiceHelper.assignPermission(null, role, entity, item));
            }
        }
    }

    public static void unAssignUser(List<String> entityNumbers, List<Long> users) {
        for (String entity : entityNumbers) {
            users.forEach(user -> PermissionServiceHelper.unassignPermission(user, null, entity));
        }
    }

    public static void unAssignRole(List<String> entityNumbers, List<String> roles) {
        for (String entity : entityNumbers) {
            roles.forEach(role -> PermissionServiceHelper.unassignPermission(null, role, entity));
        }
    }
}
