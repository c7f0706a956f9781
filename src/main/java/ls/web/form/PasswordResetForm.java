package ls.web.form;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the form that is used to set a new password with a password reset link.
 */
public class PasswordResetForm implements PasswordForm {
	@NotBlank
	private String token;

	/**
	 * The user's email, shown on the form.
	 */
	private String email;

	@NotBlank
	private String password;

	@NotBlank
	private String confirmPassword;

	/**
	 * @return {@link #token}.
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token {@link #token}.
	 */
	public void setToken(String token) {
		this.token = token;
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
		this.email = email;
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
