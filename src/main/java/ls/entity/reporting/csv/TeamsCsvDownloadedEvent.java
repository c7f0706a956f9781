/*
 * Names the teams CSV download event, which adds no properties beyond the user-based ones from the
 * parent.
 */
package ls.entity.reporting.csv;

import ls.entity.reporting.AbstractUserTriggeredEvent;
import ls.repository.model.LicenseServerUser;

public class TeamsCsvDownloadedEvent extends AbstractUserTriggeredEvent {

	public TeamsCsvDownloadedEvent(LicenseServerUser user) {
		super(user);
	}

	@Override
	public String getName() {
		return "CSV Teams";
	}

}
