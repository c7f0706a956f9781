package com.talnolio.ls.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import liquibase.util.JdbcUtils;

import ls.repository.model.Permission;
import ls.support.AdminOnly;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AdminOnly
public class MigrateRolePermissions {
    private static final Logger log = LoggerFactory.getLogger(MigrateRolePermissions.class);

    @AdminOnly
    public static void migrateV1(Connection connection) {
        applyMigration(connection, new PermissionMigrationV1());
    }

    @AdminOnly
    public static void migrateV2(Connection connection) {
        applyMigration(connection, new PermissionMigrationV2());
    }

    @AdminOnly
    public static void migrateV3(Connection connection) {
        applyMigration(connection, new PermissionMigrationV3());
    }

    /**
     * Rewrites only the roles whose string changes. Nothing is committed here; that is left to the
     * caller's connection.
     */
    private static void applyMigration(Connection connection, PermissionMigration migration) {
        try {
            PreparedStatement st = connection.prepareStatement("SELECT id, permissions FROM role");
            ResultSet rs = null;
            try {
                rs = st.executeQuery();
                log.debug("Starting migration {}", migration);
                while (rs.next()) {
                    long roleId = rs.getLong("id");
                    String oldPermissions = rs.getString("permissions");
                    String newPermissions = migration.migrate(oldPermissions);
                    if (!oldPermissions.equals(newPermissions)) {
                        log.debug("Role modified, id: {}, old: {}, new: {}", roleId, oldPermissions, newPermissions);
                        updateRolePermissions(connection, newPermissions, roleId);
                    }
                }
            } finally {
                JdbcUtils.close(rs, st);
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    private static void updateRolePermissions(Connection connection, String newPermissions, Long roleId) {
        try {
            PreparedStatement st = connection.prepareStatement("UPDATE role SET permissions = ? WHERE id = ?");
            try {
                st.setString(1, newPermissions);
                st.setLong(2, roleId);
                st.execute();
            } finally {
                JdbcUtils.closeStatement(st);
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Example: "MANAGE_USERS,MANAGE_REBEL_USERS,ACCESS_REST" gives MANAGE_USERS_V2 and
     * ACCESS_REST_V2, plus any names that are Permission constants. Output follows enum order
     * without duplicates. Other names are dropped.
     */
    static String expandLegacyPermissions(String permissionString) {
        Set<Permission> permissions = EnumSet.noneOf(Permission.class);
        // Splits on "," with no trimming, so " ACCESS_REST" matches nothing.
        List<String> legacyPermissions = Arrays.asList(permissionString.split(","));
        for (LegacyPermissionMapping legacyMapping : LegacyPermissionMapping.values()) {
            if (legacyPermissions.containsAll(legacyMapping.requiredPermissions)) {
                permissions.add(legacyMapping.newPermission);
            }
        }
        for (Permission permission : Permission.values()) {
            if (legacyPermissions.contains(permission.name())) {
                permissions.add(permission);
            }
        }
        return StringUtils.join(permissions, ",");
    }

    /**
     * Drops names that are not Permission constants. Adds VIEW_LICENSE_USERS to every role holding
     * MANAGE_USERS_V2.
     */
    static String addLicenseUserPermission(String permissionString) {
        Set<Permission> permissions = EnumSet.noneOf(Permission.class);
        List<String> legacyPermissions = Arrays.asList(permissionString.split(","));
        for (Permission permission : Permission.values()) {
            if (legacyPermissions.contains(permission.name())) {
                permissions.add(permission);
            }
        }
        if (legacyPermissions.contains(Permission.MANAGE_USERS_V2.name())) {
            permissions.add(Permission.VIEW_LICENSE_USERS);
        }
        return StringUtils.join(permissions, ",");
    }

    static String addParentPermissions(String permissionString) {
        Set<Permission> permissions = EnumSet.noneOf(Permission.class);
        List<String> legacyPermissions = Arrays.asList(permissionString.split(","));
        for (Permission permission : Permission.values()) {
            if (legacyPermissions.contains(permission.name())) {
                permissions.add(permission);
                // Adds one level of parent only. A parent's own parent is kept only if it is
                // listed itself.
                Permission parentPermission = permission.getParentPermission();
                if (parentPermission != null) {
                    permissions.add(parentPermission);
                }
            }
        }
        return StringUtils.join(permissions, ",");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
