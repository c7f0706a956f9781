package ls.web.form;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the form that is used to change a user's password.
 */
public class PasswordChangeForm implements PasswordForm {
	@NotBlank
	private String oldPassword;

	@NotBlank
	private String password;

	@NotBlank
	private String confirmPassword;

	/**
	 * @return {@link #oldPassword}.
	 */
	public String getOldPassword() {
		return oldPassword;
	}

	/**
	 * @param oldPassword {@link #oldPassword}.
	 */
	public void setOldPassword(String oldPassword) {
		// Whitespace-only input becomes null, which @NotBlank rejects. Surrounding spaces are
		// stripped, so " abc " and "abc" give the same value.
		this.oldPassword = StringUtils.trimToNull(oldPassword);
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
		// Trimmed the same way as the old password, so the new password can never start or end
		// with a space.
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
