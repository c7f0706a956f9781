package ls.web.form;

import java.util.Locale;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RoleRepository;
import ls.repository.model.LicenseServerUser;
import ls.support.validation.Email;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the form that is used to provision and configure access for
 * users.
 */
public class UserForm implements PasswordForm {

	/**
	 * The email address.
	 */
	@NotBlank
	@Email
	private String email;

	/**
	 * The new password.
	 */
	@NotBlank
	private String password;

	/**
	 * The confirm password.
	 */
	@NotBlank
	private String confirmPassword;

	/**
	 * The role that is to be assigned for this user.
	 */
	private Long roleId;

	/**
	 * Default constructor.
	 */
	public UserForm() {
	}

	/**
	 * Creates a new {@link UserForm} instance using the passed
	 * {@link LicenseServerUser} instance.
	 *
	 * @param user the user's instance.
	 */
	public UserForm(LicenseServerUser user) {
		this.email = user.getEmail();
		// The user must have a role. Password fields stay null, so @NotBlank rejects the form
		// until they are filled in.
		this.roleId = user.getRole().getId();
	}

	/**
	 * Returns a {@link LicenseServerUser} instance that represents this form.
	 *
	 * @param roleRepository the role repository
	 * @param userRepository the user repository
	 * @return the {@link LicenseServerUser} instance.
	 */
	public LicenseServerUser toUser(RoleRepository roleRepository, LicenseServerUserRepository userRepository) {
		// Each call asks the repository for a fresh token, so two calls give two different users.
		LicenseServerUser user = new LicenseServerUser(email, userRepository.generateToken());
		// confirmPassword is not compared here. Any match check has to happen before this call.
		user.setPassword(password);
		user.setRole(roleRepository.findById(roleId));

		return user;
	}

	/**
	 * @return {@link #email}.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email {@link #email}.
	 */
	public void setEmail(String email) {
		// Null becomes "". Lowercasing with Locale.US makes the result independent of the default
		// locale; in Turkish, for example, "I" would lowercase to a dotless i.
		this.email = StringUtils.trimToEmpty(email).toLowerCase(Locale.US);
	}

	/**
	 * @return {@link #roleId}.
	 */
	public Long getRoleId() {
		// Null until setRoleId runs, even though the setter takes a primitive long.
		return roleId;
	}

	/**
	 * @param roleId {@link #roleId}.
	 */
	public void setRoleId(long roleId) {
		this.roleId = roleId;
	}

	/**
	 * @return {@link #password}.
	 */
	@Override
	public String getPassword() {
		return password;
	}

	/**
	 * @param password {@link #password}.
	 */
	public void setPassword(String password) {
		this.password = StringUtils.trimToNull(password);
	}

	/**
	 * @return {@link #confirmPassword}.
	 */
	@Override
	public String getConfirmPassword() {
		return confirmPassword;
	}

	/**
	 * @param confirmPassword {@link #confirmPassword}.
	 */
	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = StringUtils.trimToNull(confirmPassword);
	}

}
