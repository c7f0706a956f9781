package ls.web.form;

import ls.support.validation.Email;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the form that is used to activate the server online.
 */
public class OnlineForm {
	@NotBlank
	@Email
	private String email;

	@NotBlank
	private String firstName;

	@NotBlank
	private String lastName;

	@NotBlank
	private String company;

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
		this.email = StringUtils.trimToNull(email);
	}

	/**
	 * @return {@link #firstName}.
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * @param firstName {@link #firstName}.
	 */
	public void setFirstName(String firstName) {
		this.firstName = StringUtils.trimToNull(firstName);
	}

	/**
	 * @return {@link #lastName}.
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * @param lastName {@link #lastName}.
	 */
	public void setLastName(String lastName) {
		this.lastName = StringUtils.trimToNull(lastName);
	}

	/**
	 * @return {@link #company}.
	 */
	public String getCompany() {
		return company;
	}

	/**
	 * @param company {@link #company}.
	 */
	public void setCompany(String company) {
		this.company = StringUtils.trimToNull(company);
	}

}
