package ls.repository.model;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Permissions a {@link Role} grants. A permission implies its parent permission: granting one adds its parent,
 * revoking one removes its children.
 */
public enum Permission {
    MANAGE_USERS_V2,
    MANAGE_ROLES_V2,
    MANAGE_LICENSES_V2,
    VIEW_GROUPS_V2,
    MANAGE_GROUPS_V2,
    MANAGE_CONFIGURATION_V2,
    ACCESS_REST_V2,
    VIEW_LICENSE_USERS;

    @Nullable
    public Permission getParentPermission() {
        switch (this) {
            case MANAGE_USERS_V2:
                return VIEW_LICENSE_USERS;
            case MANAGE_GROUPS_V2:
                return VIEW_GROUPS_V2;
            default:
                return null;
        }
    }

    public List<Permission> getChildPermissions() {
        List<Permission> children = new ArrayList<>();
        for (Permission permission : values()) {
            if (permission.getParentPermission() == this) {
                children.add(permission);
            }
        }
        return children;
    }

    public static List<Permission> getRootPermissions() {
        List<Permission> roots = new ArrayList<>();
        for (Permission permission : values()) {
            if (permission.getParentPermission() == null) {
                roots.add(permission);
            }
        }
        return roots;
    }
}
