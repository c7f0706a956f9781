/*
 * Pairs each ticket outcome with flags for success, whether a user was added, and whether sending
 * an email was attempted. The two-argument constructor sets emailSendAttempted to true, so only
 * NOT_SENT has it false.
 */
package licenseserver.web;

enum TicketSendResult {
  NOT_SENT(false, false, false), SUCCESS_NEW_USER(true, true), SUCCESS_EXISTING_USER(true, false), FAIL_NEW_USER(false, true), FAIL_EXISTING_USER(false, false);

  final boolean success;
  final boolean userAdded;
  final boolean emailSendAttempted;

  TicketSendResult(boolean success, boolean userAdded) {
    this(success, userAdded, true);
  }

  TicketSendResult(boolean success, boolean userAdded, boolean emailSendAttempted) {
    this.success = success;
    this.userAdded = userAdded;
    this.emailSendAttempted = emailSendAttempted;
  }
}
