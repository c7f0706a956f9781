package ls.web.form;

import javax.validation.constraints.NotNull;

import ls.repository.model.Permission;

/**
 * Represents the form that is used to add a permission to a role or to remove it.
 */
public class PermissionUpdateForm {
	/**
	 * The role id.
	 */
	private long id;

	@NotNull
	private Permission permission;

	/**
	 * Add the permission (true) or remove it (false)?
	 */
	private boolean toAdd;

	/**
	 * @return {@link #id}.
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id {@link #id}.
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return {@link #permission}.
	 */
	public Permission getPermission() {
		return permission;
	}

	/**
	 * @param permission {@link #permission}.
	 */
	public void setPermission(Permission permission) {
		this.permission = permission;
	}

	/**
	 * @return {@link #toAdd}.
	 */
	public boolean isToAdd() {
		return toAdd;
	}

	/**
	 * @param toAdd {@link #toAdd}.
	 */
	public void setToAdd(boolean toAdd) {
		this.toAdd = toAdd;
	}

}
