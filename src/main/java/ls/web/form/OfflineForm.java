package ls.web.form;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the form that is used to activate the server with an offline activation code.
 */
public class OfflineForm {
	@NotBlank
	private String code;

	/**
	 * @return {@link #code}.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code {@link #code}.
	 */
	public void setCode(String code) {
		this.code = code;
	}

}
