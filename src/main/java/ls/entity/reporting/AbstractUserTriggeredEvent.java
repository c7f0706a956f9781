/*
 * Base for events caused by a user, adding that user's hashed email under the "User" key.
 */
package ls.entity.reporting;

import java.util.Map;

import javax.annotation.Nonnull;

import ls.repository.model.LicenseServerUser;

public abstract class AbstractUserTriggeredEvent extends AbstractTrackEvent {
	private final LicenseServerUser user;

	protected AbstractUserTriggeredEvent(@Nonnull LicenseServerUser user) {
		this.user = user;
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		// The email is read when properties are first computed, not at construction.
		map.put("User", encodeEmail(user.getEmail()));
		return map;
	}
}
