package ls.web.form;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import ls.entity.ReportingConsentSource;

/**
 * Represents the form that is used to configure the usage reporting consent.
 */
public class ReportingConsentForm {
	@NotNull
	private Boolean reportingConsent;

	@NotNull
	private ReportingConsentSource reportingSource;

	/**
	 * @return {@link #reportingConsent}.
	 */
	public boolean isReportingConsent() {
		// The field is a Boolean so @NotNull can tell when it was never set. This getter reports
		// that unset state as false.
		return Boolean.TRUE.equals(reportingConsent);
	}

	/**
	 * @param reportingConsent {@link #reportingConsent}.
	 */
	public void setReportingConsent(boolean reportingConsent) {
		// Takes a primitive, so once this setter runs the field can no longer be null.
		this.reportingConsent = reportingConsent;
	}

	/**
	 * @return {@link #reportingSource}.
	 */
	@Nonnull
	public ReportingConsentSource getReportingSource() {
		return reportingSource;
	}

	/**
	 * @param reportingSource {@link #reportingSource}.
	 */
	public void setReportingSource(@Nonnull ReportingConsentSource reportingSource) {
		this.reportingSource = reportingSource;
	}

}
