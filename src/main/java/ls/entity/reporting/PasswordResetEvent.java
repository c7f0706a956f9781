/*
 * Track event for a password reset that sends the given delay as Hours-To-Reset.
 */
package ls.entity.reporting;

import java.util.Map;

import ls.repository.model.LicenseServerUser;

public class PasswordResetEvent extends AbstractUserTriggeredEvent {
	private final double delayInHours;

	public PasswordResetEvent(LicenseServerUser user, double delayInHours) {
		super(user);
		this.delayInHours = delayInHours;
	}

	@Override
	public String getName() {
		return "Password Reset";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		// The delay is a primitive double, so this key is always sent, unlike the nullable delay
		// in ClientEmailVerificationEvent.
		map.put("Hours-To-Reset", delayInHours);
		return map;
	}
}
