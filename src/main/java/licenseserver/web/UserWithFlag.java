package licenseserver.web;

import ls.repository.model.LicenseServerUser;

/**
 * Holds a user together with a flag saying whether that user was created.
 */
class UserWithFlag {
  
  final LicenseServerUser user;
  final boolean created;

  UserWithFlag(LicenseServerUser user, boolean created) {
    this.user = user;
    this.created = created;
  }
}
