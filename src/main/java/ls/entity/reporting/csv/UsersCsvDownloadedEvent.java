/*
 * Reports a users CSV download, adding the reporting value of the chosen user view to the
 * user-based properties; the view is dereferenced only when properties are calculated, not when
 * the event is built.
 */
package ls.entity.reporting.csv;

import java.util.Map;

import ls.entity.UserView;
import ls.entity.reporting.AbstractUserTriggeredEvent;
import ls.repository.model.LicenseServerUser;

public class UsersCsvDownloadedEvent extends AbstractUserTriggeredEvent {

	private final UserView view;

	public UsersCsvDownloadedEvent(LicenseServerUser user, UserView view) {
		super(user);
		this.view = view;
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		map.put("View", view.getReportingValue());
		return map;
	}

	@Override
	public String getName() {
		return "CSV Users";
	}
}
