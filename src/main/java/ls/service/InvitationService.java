/*
 * Handles a team invitation request from start to finish. It resolves the access group from its
 * auth token, checks that the sender may see it, and rejects any recipient on a refused domain. It
 * then mails the invitation link before changing any state. Only after the mail service reports
 * success does it store one invitation per recipient, activate the matching user accounts, bump a
 * usage counter, schedule a report and write an audit entry. A failed mail therefore leaves no
 * invitations recorded.
 */
package ls.service;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import ls.entity.reporting.UsersInvitedEvent;
import ls.jobs.ReportDispatcher;
import ls.util.mail.MailService;
import ls.util.mail.MailServiceSelector;
import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.EventRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.RebelUserRepository;
import licenseserver.repository.SettingsManager;
import licenseserver.repository.SystemSettingsRepository;
import licenseserver.repository.TeamInvitationRepository;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessToken;
import ls.repository.model.EventType;
import ls.repository.model.InternalStorage.Key;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.repository.model.Product;
import ls.repository.model.RebelUser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class InvitationService {
  private static final Logger log = LoggerFactory.getLogger(InvitationService.class);

  @Autowired private AccessGroupRepository accessGroups;
  @Autowired private DomainVerificationService domainVerificationService;
  @Autowired private LicenseRepository productSeats;
  @Autowired private TeamInvitationRepository invitations;
  @Autowired private RebelUserRepository rebelUserRepository;
  @Autowired private SystemSettingsRepository internalStorage;
  @Autowired private SettingsManager settingsManager;
  @Autowired private EventRepository auditLog;
  @Autowired private BaseUrlProvider baseUrlProvider;
  @Autowired private ReportDispatcher reportDispatcher;
  @Autowired private MailServiceSelector emailSender;

  /**
   * Order matters here. Every lookup and domain check runs before the mail is sent, and the mail
   * is sent before anything is persisted, so an exception up to the status check happens before
   * this method has written anything. An empty recipient list passes the domain loop and is handed
   * to the mail service as it is.
   */
  public void inviteUsers(List<String> recipients, UUID groupToken, LicenseServerUser sender) {
    AccessGroup g = findAccessGroup(groupToken, sender);
    for (String addr : recipients) {
      // One rejected address aborts the whole request, so no recipient is mailed.
      checkDomain(addr);
    }

    String tokenUrl = baseUrlProvider.buildTokenUrl(g);
    // The three flags tell the mail which products the group currently has a usable token for (see
    // hasActiveToken). The same token URL is reused later in the audit entry.
    String status = emailSender.select().inviteLicenseUsers(recipients, tokenUrl, hasActiveToken(g, Product.JRebel),
        hasActiveToken(g, Product.XRebel), hasActiveToken(g, Product.JRebelForAndroid), baseUrlProvider.getBaseUrl());
    // Any status other than success becomes the exception message, and the method stops before
    // invitations are stored or users activated.
    if (!MailService.STATUS_SUCCESS.equals(status)) {
      throw new LicenseServiceException(status);
    }
    sendInvitations(g, recipients, sender);
    unblockUsers(recipients);
    internalStorage.incrementLong(Key.INVITATION_FORM_SUBMITTED_COUNT);
    reportDispatcher.scheduleReport(new UsersInvitedEvent(sender, g, recipients, settingsManager));
    // Recipients are joined with commas into one audit entry, so addresses a and b are recorded as
    // "a,b".
    sendTokenEmail(StringUtils.join(recipients, ','), tokenUrl, g, sender);
  }

  private void checkDomain(String addr) {
    // Domains are checked only when verification is switched on; otherwise every address is
    // accepted.
    if (domainVerificationService.isEnabled() && domainVerificationService.getDomains().isRejected(addr)) {
      throw new IllegalArgumentException("Domain is blacklisted");
    }
  }

  /**
   * Returns false without looking at the token when no seats exist for the product, so a group
   * token alone does not switch that product on in the mail. Otherwise the group's token must
   * exist and be active.
   */
  private boolean hasActiveToken(AccessGroup group, Product product) {
    if (productSeats.countSeatsForProduct(product) <= 0) {
      return false;
    }
    AccessToken t = group.getToken(product);
    return t != null && t.isActive();
  }
  /**
   * There are three outcomes. An unknown token or an inactive group is rejected with
   * IllegalArgumentException. An active group is returned when the user holds VIEW_GROUPS_V2 or
   * may edit it. Any other user gets the visibility error.
   */
  private AccessGroup findAccessGroup(UUID authToken, LicenseServerUser formUser) {
    AccessGroup accessGroup = accessGroups.findByAuthToken(authToken.toString());
    if (accessGroup == null) {
      throw new IllegalArgumentException(String.format("AccessGroup with token not found: %s", authToken));
    } else if (!accessGroup.isActive()) {
      throw new IllegalArgumentException(String.format("AccessGroup with not active: %s", accessGroup));
    } else if (formUser.hasPermission(Permission.VIEW_GROUPS_V2) || accessGroup.isEditableBy(formUser)) {
      return accessGroup;
    }
    throw new IllegalArgumentException("Team is not visible to user.");
  }
  private void sendInvitations(AccessGroup group, List<String> recipients, LicenseServerUser sender) {
    for (String recipient : recipients) {
      // Each recipient gets its own insert call, stamped with the sender's email and the current
      // time.
      invitations.insertInvitation(sender.getEmail(), recipient, group, new Date());
    }
  }

  private void unblockUsers(List<String> recipients) {
    // Activates every user the repository returns for these addresses; an address without an
    // account is simply skipped.
    List<RebelUser> users = rebelUserRepository.findActiveByEmails(recipients);
    if (users.isEmpty()) {
      log.debug("Didn't find any blocked users");
      return;
    }
    log.debug("Will unblock users {}", users);
    for (RebelUser user : users) {
      rebelUserRepository.activateUser(user);
    }
  }

  /**
   * Records an ACCESS_TOKEN_EMAIL_SENT audit event with the recipients, link and group. The mail
   * itself already went out earlier in inviteUsers.
   */
  private void sendTokenEmail(String listOfRecipients, String redirectUrl, AccessGroup g, LicenseServerUser holder) {
    // ImmutableMap rejects null values, so the group must have a non-null id and name here or the
    // builder throws.
    Map<String, Serializable> n = ImmutableMap.<String, Serializable>builder()
        .put("email", listOfRecipients)
        .put("token", redirectUrl)
        .put("groupId", g.getId())
        .put("groupName", g.getName()).build();
    auditLog.recordEvent(EventType.ACCESS_TOKEN_EMAIL_SENT, holder, n);
  }
}
