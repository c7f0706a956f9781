package ls.web.form;

import java.util.ArrayList;
import java.util.List;

import ls.repository.model.Permission;
import ls.repository.model.Role;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the form that is used to create a role.
 */
public class RoleForm {
	@NotBlank
	private String name;

	private String description;

	private List<Permission> permissions = new ArrayList<>();

	/**
	 * Returns a {@link Role} instance that represents this form.
	 *
	 * @return the new role.
	 */
	public Role toModel() {
		Role role = new Role();
		role.setName(StringUtils.trimToEmpty(name));
		role.setDescription(StringUtils.trimToNull(description));
		role.setPermissions(permissions != null ? permissions : new ArrayList<Permission>());
		return role;
	}

	/**
	 * @return {@link #name}.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name {@link #name}.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return {@link #description}.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description {@link #description}.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return {@link #permissions}.
	 */
	public List<Permission> getPermissions() {
		return permissions;
	}

	/**
	 * @param permissions {@link #permissions}.
	 */
	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
	}

}
