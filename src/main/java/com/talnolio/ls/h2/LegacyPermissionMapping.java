package com.talnolio.ls.h2;

import java.util.Arrays;
import java.util.List;

import ls.repository.model.Permission;

/**
 * A new permission is granted only when a role held every listed legacy name. For example,
 * UPLOAD_LICENSES alone does not give MANAGE_LICENSES_V2.
 */
enum LegacyPermissionMapping {

    MANAGE_USERS_V2(Permission.MANAGE_USERS_V2, "MANAGE_USERS", "MANAGE_REBEL_USERS"),
    MANAGE_ROLES_V2(Permission.MANAGE_ROLES_V2, "MANAGE_ROLES"),
    MANAGE_LICENSES_V2(Permission.MANAGE_LICENSES_V2, "UPLOAD_LICENSES", "REMOVE_LICENSES"),
    VIEW_GROUPS_V2(Permission.VIEW_GROUPS_V2, "VIEW_ACCESS_TOKENS"),
    MANAGE_GROUPS_V2(Permission.MANAGE_GROUPS_V2, "MANAGE_ACCESS_TOKENS"),
    MANAGE_CONFIGURATION_V2(Permission.MANAGE_CONFIGURATION_V2, "MANAGE_CONFIGURATION", "MANAGE_IP_RESTRICTIONS"),
    ACCESS_REST_V2(Permission.ACCESS_REST_V2, "ACCESS_REST");

    final Permission newPermission;
    final List<String> requiredPermissions;

    LegacyPermissionMapping(Permission newPermission, String... requiredPermissions) {
        this.newPermission = newPermission;
        // Fixed-size list view over the varargs array.
        this.requiredPermissions = Arrays.asList(requiredPermissions);
    }
}
