package ls.web.form;

import ls.repository.model.LicenseServerUser;

/**
 * Represents the form that is used to configure the "Needs Notifications"
 * option for a single user.
 */
public class NotificationForm {
	private boolean needsNotifications;

	/**
	 * needsNotifications starts false.
	 */
	public NotificationForm() {
	}

	public NotificationForm(LicenseServerUser user) {
		// Copies the flag once when the form is built, so later changes to the user are not seen.
		// The user must not be null.
		needsNotifications = user.needsNotifications();
	}

	/**
	 * @return {@link #needsNotifications}.
	 */
	public boolean isNeedsNotifications() {
		return needsNotifications;
	}

	/**
	 * @param needsNotifications {@link #needsNotifications}.
	 */
	public void setNeedsNotifications(boolean needsNotifications) {
		this.needsNotifications = needsNotifications;
	}

}
