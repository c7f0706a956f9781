/*
 * Reports that the acting user unblocked an account, adding the unblocked email, passed through
 * encodeEmail, to the user-based properties from the parent.
 */
package ls.entity.reporting;

import java.util.Map;

import ls.repository.model.LicenseServerUser;

public class UserUnblockedEvent extends AbstractUserTriggeredEvent {

	private final String email;

	public UserUnblockedEvent(LicenseServerUser user, String email) {
		super(user);
		this.email = email;
	}

	@Override
	public String getName() {
		return "User Unblocked";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		map.put("Email", encodeEmail(email));
		return map;
	}
}
