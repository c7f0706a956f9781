package ls.web.form;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import licenseserver.repository.LicenseServerUserRepository;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessGroupManager;
import ls.repository.model.AccessToken;
import ls.repository.model.LicenseServerUser;
import ls.support.validation.Email;
import ls.support.validation.IPAddressRange;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * Form backing for an access group. get() builds a new AccessGroup from it, and from() fills it
 * from an existing group plus the user repository.
 */
public class AccessGroupForm {

	/**
	 * The access group id.
	 */
	private Long id;

	/**
	 * The access group name.
	 */
	@NotBlank
	@Length(min = 1, max = 254)
	private String name;

	/**
	 * The access group tokens.
	 */
	@NotEmpty
	@Valid
	private List<AccessToken> tokens;

	/**
	 * The team lead's email.
	 */
	@Email
	private String teamLeadEmail;

	/**
	 * Subnet mask field.
	 */
	@IPAddressRange
	private String subnetMask;

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this).append("id", id).append("name", name).append("teamLeadEmail", teamLeadEmail)
				.append("subnetMask", subnetMask).append("tokens", tokens).toString();
	}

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
	 * @return {@link #name}.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name {@link #name}.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return {@link #tokens}.
	 */
	public List<AccessToken> getTokens() {
		return tokens;
	}

	/**
	 * @param tokens {@link #tokens}.
	 */
	public void setTokens(List<AccessToken> tokens) {
		this.tokens = tokens;
	}

	/**
	 * @return {@link #teamLeadEmail}.
	 */
	public String getTeamLeadEmail() {
		return teamLeadEmail;
	}

	/**
	 * @param teamLeadEmail {@link #teamLeadEmail}.
	 */
	public void setTeamLeadEmail(String teamLeadEmail) {
		// Blank input is stored as null rather than an empty string, so an empty field means no
		// team lead email.
		this.teamLeadEmail = StringUtils.trimToNull(teamLeadEmail);
	}

	/**
	 * @return {@link #subnetMask}.
	 */
	public String getSubnetMask() {
		return subnetMask;
	}

	/**
	 * @param subnetMask {@link #subnetMask}.
	 */
	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	/**
	 * Returns the name of the token form field that maps to {@link #tokens}.
	 *
	 * @param token the token
	 * @return the token's field name.
	 */
	public String getTokenFieldName(AccessToken token) {
		// indexOf uses equals(). With two equal tokens this returns the first one's index, and a
		// token not in the list gives "tokens[-1]".
		int index = this.tokens.indexOf(token);

		return String.format("tokens[%d]", index);
	}

	/**
	 * Returns an {@link AccessGroup} instance that represents the form data.
	 *
	 * @return {@link AccessGroup} instance.
	 */
	public AccessGroup get() {
		AccessGroup accessGroup = new AccessGroup();
		accessGroup.setId(id);
		// A null name becomes "", so the group never gets a null name from this form.
		accessGroup.setName(StringUtils.trimToEmpty(name));
		accessGroup.setTokens(tokens);
		// The group always starts with no managers. teamLeadEmail is not carried over by this
		// method.
		accessGroup.setManagers(new ArrayList<AccessGroupManager>());
		// Runs on every call, including for a form that carries an existing id.
		accessGroup.generateAuthToken();
		accessGroup.setSubnetMask(subnetMask);
		return accessGroup;
	}

	/**
	 * Returns an {@link AccessGroupForm} instance that represents the
	 * {@link AccessGroup}.
	 *
	 * @param group the access group
	 * @param repo the user repository
	 * @return the new access group form instance.
	 */
	public static AccessGroupForm from(AccessGroup group, LicenseServerUserRepository repo) {
		AccessGroupForm form = new AccessGroupForm();
		form.id = group.getId();
		form.name = group.getName();
		form.tokens = group.getTokens();
		form.subnetMask = group.getSubnetMask();

		// Only the first manager sets teamLeadEmail. If the repository finds no user for that id,
		// the email stays null.
		if (!group.getManagers().isEmpty()) {
			AccessGroupManager agm = group.getManagers().get(0);

			LicenseServerUser manager = repo.findById(agm.getUserId());

			if (manager != null) {
				form.teamLeadEmail = manager.getEmail();
			}
		}

		return form;
	}

}
