/*
 * Carries a parsed reset link: the matched user, whether that user was deleted, and the link's age
 * in hours.
 */
package licenseserver.web;

import javax.annotation.Nullable;

import ls.repository.model.LicenseServerUser;

class ResetLinkState {

  @Nullable
  final LicenseServerUser user;
  final boolean removed;
  final double ageHours;

  ResetLinkState(@Nullable LicenseServerUser user, boolean removed, double ageHours) {
    this.user = user;
    this.removed = removed;
    this.ageHours = ageHours;
  }

  /**
   * Callers must check that removed is false first, because the assert runs only when assertions
   * are enabled.
   */
  final String getUserEmail() {
    assert user != null;
    return user.getEmail();
  }
}
