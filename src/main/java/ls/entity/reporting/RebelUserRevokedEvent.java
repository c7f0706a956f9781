/*
 * Track event named "User Blocked". The inherited User key identifies who acted, and Email is the
 * blocked address; both are hashed.
 */
package ls.entity.reporting;

import java.util.Map;

import ls.repository.model.LicenseServerUser;

public class RebelUserRevokedEvent extends AbstractUserTriggeredEvent {
	private final String email;
	private final boolean pendingBlock;

	public RebelUserRevokedEvent(LicenseServerUser user, String email, boolean pendingBlock) {
		super(user);
		this.email = email;
		this.pendingBlock = pendingBlock;
	}

	@Override
	public String getName() {
		return "User Blocked";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		// A null email hashes to null, so the key is dropped from the message.
		map.put("Email", encodeEmail(email));
		map.put("Pending-Block", pendingBlock);
		return map;
	}
}
