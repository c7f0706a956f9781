package ls.web.form;

import ls.repository.model.LdapDomain;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

public class Login {
	@NotBlank
	private String email;

	@NotBlank
	private String password;

	/**
	 * Domain carries no constraint and may stay null.
	 */
	private LdapDomain domain;

	private boolean remember;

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
		// Null becomes "", which @NotBlank still rejects. Surrounding spaces are removed from the
		// email but not from the password.
		this.email = StringUtils.trimToEmpty(email);
	}

	/**
	 * @return {@link #password}.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password {@link #password}.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return {@link #domain}.
	 */
	public LdapDomain getDomain() {
		return domain;
	}

	/**
	 * @param domain {@link #domain}.
	 */
	public void setDomain(LdapDomain domain) {
		this.domain = domain;
	}

	/**
	 * @return {@link #remember}.
	 */
	public boolean isRemember() {
		return remember;
	}

	/**
	 * @param remember {@link #remember}.
	 */
	public void setRemember(boolean remember) {
		this.remember = remember;
	}

}
