/*
 * Handles the signed-in account's own settings: reporting consent, password change, API token
 * regeneration and the expiry-notification preference. Each handler receives the current
 * LicenseServerUser as an argument, changes it, and persists it through the user repository. Form
 * handlers check the BindingResult first and return before saving when it has errors. The settings
 * template needs both passwordForm and notificationForm in its model, so every path that renders
 * it supplies both, keeping the submitted form for the one that failed.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import ls.entity.ReportingConsentState;
import ls.entity.reporting.ReportingConsentEvent;
import licenseserver.repository.LicenseServerUserRepository;
import ls.repository.model.LicenseServerUser;
import licenseserver.web.AuthRequired;
import licenseserver.web.LoginService;
import ls.web.form.NotificationForm;
import ls.web.form.PasswordChangeForm;
import ls.web.form.ReportingConsentForm;
import ls.jobs.ReportDispatcher;
import ls.support.validation.PasswordChangeValidator;
import ls.util.ErrorResponseHelper;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@AuthRequired
@Controller
public class ProfileController extends BaseWebController {


    @Resource
    private ReportDispatcher eventPublisher;

    @Resource
    private MessageSource messageSource;

    @Resource
    private LoginService userSessionService;

    @Resource
    private ErrorResponseHelper rememberMeCookies;

    @Resource
    private PasswordChangeValidator formValidator;

    @Resource
    private LicenseServerUserRepository userRepository;

    /**
     * Answers with JSON rather than a page. Bad input gives status 400 and a body mapping field
     * names to messages. Success gives an empty object, after the consent is stored and a consent
     * event carrying the form's reporting source is queued.
     */
    @PostMapping("/my-profile/save-reporting-consent")
    @ResponseBody
    public JsonNode saveReportingConsent(@Valid ReportingConsentForm form, BindingResult bindingResult, LicenseServerUser user,
                           HttpServletResponse response) {
        if (bindingResult.hasErrors()) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return errorsToJson(bindingResult, messageSource);
        }
        user.setReportingConsentState(form.isReportingConsent() ? ReportingConsentState.YES : ReportingConsentState.NO);
        userRepository.saveUser(user);
        // Runs after saveUser, so an exception from saving stops the report from being queued.
        eventPublisher.scheduleReport(new ReportingConsentEvent(user, form.getReportingSource(), form.isReportingConsent()));
        return jsonResponses.newObjectNode();
    }

    @GetMapping("/my-profile")
    public ModelAndView showProfile(LicenseServerUser user) {
        // Both forms go into the model because the settings template renders each of them. The
        // notification form is built from the user's current data.
        return new ModelAndView("ls_users/settings")
                .addObject("passwordForm", new PasswordChangeForm())
                .addObject("notificationForm", new NotificationForm(user));
    }

    @PostMapping("/my-profile/password")
    public ModelAndView changePassword(@Valid @ModelAttribute("passwordForm") PasswordChangeForm form, BindingResult bindingResult,
                                       LicenseServerUser user, RedirectAttributes redirectAttributes,
                                       HttpServletRequest request, HttpServletResponse response) {
        // The old-password check runs after bean validation and adds to the same BindingResult. A
        // single hasErrors test therefore covers both kinds of error.
        formValidator.validateOldPassword(form, bindingResult, user);
        if (bindingResult.hasErrors()) {
            // Re-renders with the submitted form so entered values and field errors stay visible,
            // answering with status 400. A fresh notification form fills the other half of the
            // page.
            return new ModelAndView("ls_users/settings", HttpStatus.BAD_REQUEST)
                    .addObject("passwordForm", form)
                    .addObject("notificationForm", new NotificationForm(user));
        }

        user.setPassword(form.getPassword());
        userRepository.saveUser(user);
        // The session is refreshed with the updated user only after the new password has been
        // saved.
        userSessionService.refreshSession(user);
        // a changed password invalidates the remember-me cookie
        rememberMeCookies.deleteCookie(LoginController.REMEMBER_ME, request, response);
        // A flash attribute survives exactly one redirect, so the success message shows on the
        // profile page that the redirect loads.
        redirectAttributes.addFlashAttribute("success", "Password saved.");
        return redirectToProfile();
    }

    @PostMapping("/my-profile/api-key")
    public ModelAndView regenerateApiKey(LicenseServerUser user) {
        // Replaces the token, saves it, and returns only the tokenContent fragment with the
        // updated user rather than the whole settings page.
        user.setToken(userRepository.generateToken());
        userRepository.saveUser(user);
        return new ModelAndView("ls_users/tokenContent :: tokenContent").addObject("user", user);

    }

    @PostMapping("/my-profile/save-notifications")
    public ModelAndView saveNotifications(@Valid NotificationForm form, BindingResult bindingResult,
                                          LicenseServerUser user) {
        if (bindingResult.hasErrors()) {
            // Mirrors the password path: the submitted notification form is kept with its errors,
            // a fresh password form is added, and the status is 400.
            return new ModelAndView("ls_users/settings", HttpStatus.BAD_REQUEST)
                    .addObject("passwordForm", new PasswordChangeForm())
                    .addObject("notificationForm", form);
        }

        user.setNeedLicenseExpirationNotifications(form.isNeedsNotifications());
        userRepository.saveUser(user);
        return redirectToProfile();
    }


    private ModelAndView redirectToProfile() {
        return redirect("/my-profile");
    }

}
