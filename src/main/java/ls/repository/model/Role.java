package ls.repository.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.persistence.Entity;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.hibernate.validator.constraints.NotBlank;

/**
 * A set of permissions given to license server users. The permissions are stored as a comma separated list of
 * {@link Permission} names.
 */
@Entity
public class Role extends BaseEntity {

    public static final String ADMINISTRATOR = "Administrator";
    public static final String TEAM_LEAD = "Team lead";

    @NotBlank
    private String name;

    private String description;

    private String permissions = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Permission> getPermissions() {
        List<String> names = Arrays.asList(StringUtils.defaultString(permissions).split(","));
        List<Permission> result = new ArrayList<>();
        for (Permission permission : Permission.values()) {
            if (names.contains(permission.name())) {
                result.add(permission);
            }
        }
        return result;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = StringUtils.join(permissions, ",");
    }

    public boolean isAdministrator() {
        return ADMINISTRATOR.equals(name);
    }

    public boolean isTeamLead() {
        return TEAM_LEAD.equals(name);
    }

    public boolean isBuiltIn() {
        return isAdministrator() || isTeamLead();
    }

    public static String toStringShort(@Nullable Role role) {
        return role == null ? "null" : role.getName();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("id", getId())
            .append("name", name)
            .append("description", description)
            .append("permissions", permissions)
            .toString();
    }
}
