package com.talnolio.ls.h2;

/*
 * Adds the parent permission of every permission a role has.
 */
class PermissionMigrationV3 implements PermissionMigration {

    @Override
    public String migrate(String permissions) {
        return MigrateRolePermissions.addParentPermissions(permissions);
    }
}
