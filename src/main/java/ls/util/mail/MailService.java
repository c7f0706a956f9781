package ls.util.mail;

import java.util.List;

import javax.annotation.Nullable;

import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.service.notification.SeatPoolNotificationType;

/**
 * Each method returns STATUS_SUCCESS when sending succeeds. Otherwise it returns a readable error
 * text instead of throwing.
 */
public interface MailService {
  /**
   * Any return value other than this one carries an error description.
   */
  String STATUS_SUCCESS = "SUCCESS";

  /**
   * Sends team URL to multiple users.
   *
   * @return user-readable status message
   */
  String inviteLicenseUsers(List<String> emails, String activationGroupUrl, boolean jRebelUser, boolean xRebelUser, boolean androidUser, String footer);

  /**
   * Sends email address verification link.
   *
   * @return user-readable status message
   */
  String sendVerificationEmail(String email, Product product, String guid, String url, int validHours, String footer);
  /**
   * The footer may be null, in which case no footer line is added.
   */
  String sendExpirationNotification(SeatPoolType type, List<String> emails, String seatPoolName, String expirationDate, @Nullable String footer);

  /**
   * @return user-readable status message
   */
  String sendAllSeatsExhaustedNotification(SeatPoolNotificationType notification, List<String> emails, String footer);
  /**
   * seatsLeft is shown in both the subject and the body.
   */
  String sendSeatsExhaustedSoonNotification(SeatPoolNotificationType notification, int seatsLeft, List<String> emails, String footer);
  String sendOldJavaNotification(List<String> emails, String javaVersion, @Nullable String footer);

  /**
   * @return user-readable status message
   */
  String sendTeamLeadInvite(String email, String url, String teamName, String footer);

  /**
   * @return user-readable status message
   */
  String sendTeamLeadTeamAdded(String email, String url, String teamName);

  /**
   * @return user-readable status message
   */
  String sendPasswordResetLink(String email, String url, String footer);
}
