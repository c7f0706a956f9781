package ls.web.form;

/**
 * Interface for exposing raw password data.
 */
public interface PasswordForm {
	/**
	 * Returns the new password.
	 *
	 * @return the new password.
	 */
	String getPassword();

	/**
	 * Returns the new confirmation password.
	 *
	 * @return the confirmation password.
	 */
	String getConfirmPassword();
}
