/*
 * Records a user's answer to the reporting-consent prompt as a tracking event, adding the boolean
 * result and the source's mapped value to the user-based properties built by the parent.
 */
package ls.entity.reporting;

import java.util.Map;

import ls.entity.ReportingConsentSource;
import ls.repository.model.LicenseServerUser;

public class ReportingConsentEvent extends AbstractUserTriggeredEvent {

	private final ReportingConsentSource source;
	private final boolean consentResult;

	public ReportingConsentEvent(LicenseServerUser user, ReportingConsentSource source, boolean consentResult) {
		super(user);
		this.source = source;
		this.consentResult = consentResult;
	}

	@Override
	public String getName() {
		return "Reporting Consent";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		map.put("Consent-Result", consentResult);
		// source is dereferenced only here, so a null source is accepted at construction and fails
		// with NullPointerException when properties are calculated.
		map.put("Source", source.getMixpanelValue());
		return map;
	}
}
