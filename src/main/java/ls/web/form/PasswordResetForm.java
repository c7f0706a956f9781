package ls.web.form;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the form that is used to set a new password with a password reset link:
 * the user's email (shown on the form) and the new password, plus the link's token.
 */
public class PasswordResetForm extends UserForm {
	@NotBlank
	private String token;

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

}
