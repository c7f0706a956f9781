package ls.web.form;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Represents the form that is used to configure miscellaneous settings.
 */
public class MiscSettingsForm {

	/**
	 * Forbid Offline Tokens?
	 */
	private boolean forbidOfflineTokens;

	/**
	 * Allow usage reporting?
	 */
	private boolean allowUsageReporting;

	/**
	 * Send email when seats are running out?
	 */
	private boolean sendEmailWhenSeatsRunningOut;

	/**
	 * Override Average Redeploy Time?
	 */
	private boolean overrideAverageRedeployTime;

	/**
	 * Override Average Redeploy Time amount.
	 */
	@Min(1L)
	@Max(3600L)
	private Integer averageRedeployTime;

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints every field by reflection, including the three flags and the redeploy time.
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	/**
	 * @return {@link #forbidOfflineTokens}.
	 */
	public boolean isForbidOfflineTokens() {
		return forbidOfflineTokens;
	}

	/**
	 * @param forbidOfflineTokens {@link #forbidOfflineTokens}.
	 */
	public void setForbidOfflineTokens(boolean forbidOfflineTokens) {
		this.forbidOfflineTokens = forbidOfflineTokens;
	}

	/**
	 * @return {@link #allowUsageReporting}.
	 */
	public boolean isAllowUsageReporting() {
		return allowUsageReporting;
	}

	/**
	 * @param allowUsageReporting {@link #allowUsageReporting}.
	 */
	public void setAllowUsageReporting(boolean allowUsageReporting) {
		this.allowUsageReporting = allowUsageReporting;
	}

	/**
	 * @return {@link #sendEmailWhenSeatsRunningOut}.
	 */
	public boolean isSendEmailWhenSeatsRunningOut() {
		return sendEmailWhenSeatsRunningOut;
	}

	/**
	 * @param sendEmailWhenLicenseSeatReservationsAreRunningOut
	 *            {@link #sendEmailWhenSeatsRunningOut}.
	 */
	public void setSendEmailWhenSeatsRunningOut(boolean sendEmailWhenLicenseSeatReservationsAreRunningOut) {
		// The parameter name differs from the field, but the value is stored in
		// sendEmailWhenSeatsRunningOut.
		this.sendEmailWhenSeatsRunningOut = sendEmailWhenLicenseSeatReservationsAreRunningOut;
	}

	/**
	 * @return {@link #overrideAverageRedeployTime}.
	 */
	public boolean isOverrideAverageRedeployTime() {
		return overrideAverageRedeployTime;
	}

	/**
	 * @param overrideAverageRedeployTime {@link #overrideAverageRedeployTime}.
	 */
	public void setOverrideAverageRedeployTime(boolean overrideAverageRedeployTime) {
		// This flag and averageRedeployTime are independent. Nothing here clears the amount when
		// the flag is false.
		this.overrideAverageRedeployTime = overrideAverageRedeployTime;
	}

	/**
	 * @return {@link #averageRedeployTime}.
	 */
	public Integer getAverageRedeployTime() {
		return averageRedeployTime;
	}

	/**
	 * @param averageRedeployTime {@link #averageRedeployTime}.
	 */
	public void setAverageRedeployTime(Integer averageRedeployTime) {
		// The 1 to 3600 bounds are checked whenever the form is validated, whatever the override
		// flag says. Null passes @Min and @Max, so an empty amount is accepted.
		this.averageRedeployTime = averageRedeployTime;
	}

}
