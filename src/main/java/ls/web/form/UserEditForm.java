package ls.web.form;

import javax.validation.constraints.NotNull;

/**
 * Represents the form that is used to change the role of a user.
 */
public class UserEditForm {
	/**
	 * The user id.
	 */
	@NotNull
	private Long id;

	/**
	 * The role that is to be assigned for this user.
	 */
	@NotNull
	private Long roleId;

	/**
	 * @return {@link #id}.
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id {@link #id}.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return {@link #roleId}.
	 */
	public Long getRoleId() {
		return roleId;
	}

	/**
	 * @param roleId {@link #roleId}.
	 */
	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

}
