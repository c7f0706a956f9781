package com.talnolio.ls.h2;

/*
 * Replaces the legacy permission names with the V2 permissions.
 */
class PermissionMigrationV1 implements PermissionMigration {

    @Override
    public String migrate(String permissions) {
        return MigrateRolePermissions.expandLegacyPermissions(permissions);
    }
}
