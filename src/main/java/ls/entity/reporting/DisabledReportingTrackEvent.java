/*
 * Track event that records which user disabled reporting.
 */
package ls.entity.reporting;

import java.util.Map;

import ls.repository.model.LicenseServerUser;

public class DisabledReportingTrackEvent extends AbstractUserTriggeredEvent {
	private final String username;

	public DisabledReportingTrackEvent(LicenseServerUser user) {
		super(user);
		username = user.getEmail();
	}

	@Override
	public String getName() {
		return "Disabled Reporting";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		// This is the same hashed value as the inherited "User" key, since both come from the
		// constructor's user.
		map.put("Disabled by", encodeEmail(username));
		return map;
	}
}
