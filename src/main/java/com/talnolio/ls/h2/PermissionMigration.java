package com.talnolio.ls.h2;

/*
 * One rewrite of the comma-separated role.permissions value.
 */
interface PermissionMigration {

    String migrate(String permissions);
}
