package ls.web.form;

import ls.support.validation.IPAddressRange;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Represents the form that is used to configure IP restrictions.
 */
public class IpRestrictionsForm {
	@NotBlank
	@IPAddressRange
	private String subnetMask;

	/**
	 * Keeps the value the form was created with. setSubnetMask leaves it unchanged, so the two can
	 * be compared after a submit.
	 */
	private String oldSubnetMask;

	/**
	 * Both masks start as null.
	 */
	public IpRestrictionsForm() {
	}

	/**
	 * Both fields start equal and differ only after one of the setters runs.
	 */
	public IpRestrictionsForm(String subnetMask) {
		this.subnetMask = subnetMask;
		this.oldSubnetMask = subnetMask;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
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
	 * @return {@link #oldSubnetMask}.
	 */
	public String getOldSubnetMask() {
		return oldSubnetMask;
	}

	/**
	 * @param oldSubnetMask {@link #oldSubnetMask}.
	 */
	public void setOldSubnetMask(String oldSubnetMask) {
		this.oldSubnetMask = oldSubnetMask;
	}

}
