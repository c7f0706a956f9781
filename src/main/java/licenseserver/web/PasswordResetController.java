/*
 * Runs the forgot-password and reset-password flow for license-server users. A forgot request
 * emails a link whose token holds the marker "reset", the user id, a link id and the creation time
 * in milliseconds. Opening the link checks age, user and link id, then shows the form, and
 * submitting checks the token again before setting the password. The link id is stored on the user
 * and cleared after a reset, so each link works once, and issuing a new link makes earlier ones
 * fail the id check.
 */
package licenseserver.web;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.validation.Valid;

import ls.entity.reporting.PasswordResetEvent;
import ls.jobs.ReportDispatcher;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.InternalStorage;
import ls.repository.model.LicenseServerUser;
import ls.service.ActivationLinkService;
import ls.service.ServerUrlBuilder;
import ls.util.mail.MailService;
import ls.util.mail.MailServiceSelector;
import ls.web.form.PasswordForgotForm;
import ls.web.form.PasswordResetForm;
import licenseserver.web.PublicAccess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@PublicAccess
@Controller
@Transactional
public class PasswordResetController extends BaseWebController {

  private static final Logger LOG = LoggerFactory.getLogger(PasswordResetController.class);

  @Resource
  private MailServiceSelector mailService;
  @Resource
  private ReportDispatcher eventPublisher;
  @Resource
  private ActivationLinkService linkCodec;
  @Resource
  private SystemSettingsRepository internalStorageRepository;
  @Resource
  private LicenseServerUserRepository licenseServerUserRepository;
  @Resource
  private ServerUrlBuilder urlBuilder;

  private static final String FORGOT_PASSWORD_MESSAGE =
                                                      "If the specified email is valid, an email will be sent to the account. The email will contain a password reset link with further instructions.";

  private static final String EMAIL_FAILED_MESSAGE = "There was a problem sending out email from License Server. Please contact your administrator.";

  private static final String RESET_EXPIRED_MESSAGE = "This password reset link has expired. Please try again.";

  private static final String USER_REMOVED_MESSAGE = "This user account has been removed.";

  @GetMapping(value = { "/user/forgot-password" })
  public ModelAndView showForgotPasswordForm() {
    return new ModelAndView("ls_users/passwordForgot").addObject("passwordForgotForm", new PasswordForgotForm());
  }

  @PostMapping(value = { "/user/forgot-password" })
  public ModelAndView submitForgotPassword(@Valid PasswordForgotForm form, BindingResult result, RedirectAttributes attributes) {
    if (!result.hasErrors()) {
      String email = form.getEmail();
      LicenseServerUser user = findActivatedUser(email);

      // if user is null, an email is still sent, to a placeholder address
      String status = sendResetEmail(user);
      if (!MailService.STATUS_SUCCESS.equals(status)) {
        LOG.warn("Email sending failed: {}, message: {}", email, status);
        result.reject("emailFailed", EMAIL_FAILED_MESSAGE);

      } else if (user != null) {
        // Saving only after a successful send stores the new link id that the emailed token refers
        // to.
        this.licenseServerUserRepository.saveUser(user); // if we had a valid user, update him
      }
    }

    if (result.hasErrors())
      return new ModelAndView("ls_users/passwordForgot", HttpStatus.BAD_REQUEST)
                                                                                .addObject("passwordForgotForm", form);

    attributes.addFlashAttribute("success", FORGOT_PASSWORD_MESSAGE);
    return loginRedirect();
  }

  @GetMapping(value = { "/user/reset-password/{token}" })
  public ModelAndView showResetPasswordForm(@PathVariable("token") String token, RedirectAttributes attributes) {
    // A null result covers malformed, expired and mismatched links. A removed result means the
    // user was deleted, and only then is the email left unread.
    ResetLinkState resetLink = this.parseResetLink(token);
    if (resetLink == null) {
      attributes.addFlashAttribute("error", RESET_EXPIRED_MESSAGE);
      return loginRedirect();
    }

    if (resetLink.removed) {
      attributes.addFlashAttribute("error", USER_REMOVED_MESSAGE);
      return loginRedirect();
    }

    PasswordResetForm form = new PasswordResetForm();
    form.setToken(token);
    form.setEmail(resetLink.getUserEmail());
    return new ModelAndView("ls_users/passwordReset").addObject("passwordResetForm", form);
  }

  @PostMapping(value = { "/user/reset-password" })
  public ModelAndView submitPasswordReset(@Valid PasswordResetForm form, BindingResult result, RedirectAttributes attributes) {
    if (result.hasErrors())
      return new ModelAndView("ls_users/passwordReset", HttpStatus.BAD_REQUEST)
                                                                               .addObject("passwordResetForm", form);

    ResetLinkState resetLink = this.parseResetLink(form.getToken());
    // The token is checked again on submit, and a null user here also covers a user deleted since
    // the form was shown.
    if (resetLink == null || resetLink.user == null) {
      attributes.addFlashAttribute("error", RESET_EXPIRED_MESSAGE);
      return loginRedirect();
    }

    LicenseServerUser user = resetLink.user;
    user.setPassword(form.getPassword());
    // Clearing the link id makes this token fail the id check if it is used again.
    user.setPasswordLinkId(null);
    this.licenseServerUserRepository.saveUser(user);
    this.internalStorageRepository.incrementLong(InternalStorage.Key.PASSWORD_RESET_COUNT);
    // The report carries the link age in hours as computed while parsing.
    this.eventPublisher.scheduleReport(new PasswordResetEvent(user, resetLink.ageHours));

    attributes.addFlashAttribute("success", "Password successfully reset. Please log in.");
    return loginRedirect();
  }

  /**
   * A null user still triggers a send, to a fixed address with the base URL as the link, so
   * failures look the same for known and unknown emails.
   */
  private String sendResetEmail(LicenseServerUser user) {
    String link, email;
    if (user != null) {
      link = this.generatePasswordLink(user);
      email = user.getEmail();
    } else {
      link = urlBuilder.getBaseUrl();
      email = "noreply@mail.example";
    }

    return mailService.select().sendPasswordResetLink(email, link, urlBuilder.getBaseUrl());
  }

  private String generatePasswordLink(LicenseServerUser user) {
    // Uses the value returned by incrementing the forgot-password counter as this link's id, so an
    // older link no longer matches the user's stored id.
    user.setPasswordLinkId(this.internalStorageRepository.incrementLong(InternalStorage.Key.PASSWORD_FORGOT_COUNT));
    return this.linkCodec.createPasswordResetLink(user);
  }

  @Nullable
  private ResetLinkState parseResetLink(String token) {
    String[] data = linkCodec.parseToken(token);
    if (data.length < 4 || !"reset".equals(data[0]))
      return null; // just return the generic page

    long createdAt = Long.parseLong(data[3]);
    // Age in fractional hours. A link made 36 hours ago gives 36.0 and passes, while one made 49
    // hours ago exceeds 48 and is rejected.
    double hours = (System.currentTimeMillis() - createdAt) / ((double) TimeUnit.HOURS.toMillis(1));
    if (hours > 48) {
      LOG.info("Password reset link expired: {}", Arrays.toString(data));
      return null;
    }

    long userId = Long.parseLong(data[1]);
    LicenseServerUser user = licenseServerUserRepository.findById(userId);
    // Age is checked before the user lookup, so an expired link for a deleted user reports expiry
    // instead of removal.
    if (user == null) {
      LOG.info("User is already deleted: {}", Arrays.toString(data));
      return new ResetLinkState(null, true, hours);
    }

    // The null check comes first so the comparison never unboxes a null id.
    if (user.getPasswordLinkId() == null || user.getPasswordLinkId() != Long.parseLong(data[2])) {
      LOG.info("Password reset link not valid: {}, user: {}", Arrays.toString(data), user);
      return null;
    }

    return new ResetLinkState(user, false, hours);
  }

  private ModelAndView loginRedirect() {
    return redirect("/login");
  }

  @Nullable
  private LicenseServerUser findActivatedUser(String email) {
    LicenseServerUser user = licenseServerUserRepository.findByEmail(email);
    // Users with a domain set or still pending are treated as if no account existed.
    if (user == null || user.getDomain() != null || user.isPending())
      return null;

    return user;
  }
}
