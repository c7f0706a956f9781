package licenseserver.web;

import ls.repository.model.LicenseServerUser;

class UserWithFlag {
  
  final LicenseServerUser user;
  final boolean flag;

  UserWithFlag(LicenseServerUser user, boolean flag) {
    this.user = user;
    this.flag = flag;
  }
}
