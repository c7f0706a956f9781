/*
 * Holds one of three outcomes of resolving a user activation token. An invalid token has no user
 * and is not found. A pending user exists and is returned. A removed user exists with no user
 * object, meaning the account is no longer pending.
 */
package licenseserver.web;

import ls.repository.model.LicenseServerUser;

final class ActivationResult {

  final LicenseServerUser user;
  final boolean exists;
  final boolean removed;

  private ActivationResult(LicenseServerUser user, boolean exists, boolean removed) {
    this.user = user;
    this.exists = exists;
    this.removed = removed;
  }

  static ActivationResult forInvalid() {
    return new ActivationResult(null, false, false);
  }

  static ActivationResult forPendingUser(LicenseServerUser user) {
    return new ActivationResult(user, true, false);
  }

  static ActivationResult forRemovedUser() {
    return new ActivationResult(null, true, true);
  }
}
