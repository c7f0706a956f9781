/*
 * Orders users by ascending id, so the user with the smallest id sorts first; callers share the
 * one instance from getInstance because the constructor is private.
 */
package ls.entity.reporting;

import java.util.Comparator;

import ls.repository.model.LicenseServerUser;

final class FirstAdminUserComparator implements Comparator<LicenseServerUser> {

	private FirstAdminUserComparator() {
	}

	private static final FirstAdminUserComparator instance = new FirstAdminUserComparator();

	@Override
	public int compare(LicenseServerUser o1, LicenseServerUser o2) {
		return o1.getId().compareTo(o2.getId());
	}

	public static Comparator<LicenseServerUser> getInstance() {
		return instance;
	}
}
