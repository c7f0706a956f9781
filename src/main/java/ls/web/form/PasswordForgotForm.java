package ls.web.form;

import ls.support.validation.Email;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the form that is used to request password reset for a user.
 */
public class PasswordForgotForm {
	@NotBlank
	@Email
	private String email;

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
		// Blank input becomes null, so @NotBlank reports it as missing.
		this.email = StringUtils.trimToNull(email);
	}

}
