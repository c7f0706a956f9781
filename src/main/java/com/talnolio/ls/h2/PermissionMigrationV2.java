package com.talnolio.ls.h2;

/*
 * Gives VIEW_LICENSE_USERS to the roles that manage users.
 */
class PermissionMigrationV2 implements PermissionMigration {

    @Override
    public String migrate(String permissions) {
        return MigrateRolePermissions.addLicenseUserPermission(permissions);
    }
}
