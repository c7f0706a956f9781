/*
 * Handles form login, a plain-text version endpoint and a remote shutdown request. Login runs bean
 * validation and then LoginValidator. Only when both pass does it look up the user, set or clear
 * remember-me, log the user in and redirect to root. On errors it re-renders the login view with
 * status 400 and the LDAP domain list. Shutdown schedules process exit only for requests accepted
 * by isShutdownAllowed.
 */
package licenseserver.web;

import com.avaje.ebean.EbeanServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import licenseserver.repository.LicenseServerUserRepository;
import ls.repository.model.LdapDomain;
import ls.repository.model.LicenseServerUser;
import ls.service.GlobalScheduler;
import ls.support.VersionInfo;
import ls.support.validation.LoginValidator;
import ls.util.ErrorResponseHelper;
import ls.util.LicenseStatusChecker;
import ls.util.NetworkInterfaces;
import ls.web.form.Login;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LoginController extends BaseWebController {

  private static final Logger log = LoggerFactory.getLogger(LoginController.class);
  /**
   * Name of the remember-me cookie, which is deleted when a user logs in without choosing
   * remember.
   */
  public static final String REMEMBER_ME = "remember";

  @Resource
  private GlobalScheduler shutdownScheduler;
  @Resource
  private LoginValidator loginValidator;
  @Resource
  private EbeanServer database;
  @Resource
  private SecurityAnnotations.LoginService loginService;
  @Resource
  private ErrorResponseHelper cookieUtils;
  @Resource
  private LicenseServerUserRepository userRepository;
  @Resource
  private SecurityAnnotations.AccessDeniedHandler authSuccessHandler;
  @Resource
  private LicenseStatusChecker ldapConfig;

  @GetMapping(path = "/version", produces = "text/plain;charset=UTF-8")
  @ResponseBody
  public String version() {
    return VersionInfo.getVersion();
  }

  /**
   * Public access so the login page can be reached without a session.
   */
  @SecurityAnnotations.PublicAccess
  @GetMapping("/login")
  public ModelAndView showLogin() {
    return new ModelAndView("login")
        .addObject("login", new Login())
        .addObject("ldapDomains", findLdapDomains())
        .addObject("showLdap", ldapConfig.isLdapInUse());
  }

  private List<LdapDomain> findLdapDomains() {
    // Domains are sorted by name for display on the login form.
    return database.find(LdapDomain.class).order("name").findList();
  }

  @SecurityAnnotations.PublicAccess
  @PostMapping("/login")
  public ModelAndView submitLogin(@Valid Login login, BindingResult result, HttpServletRequest request, HttpServletResponse response) {
    if (!result.hasErrors()) {
      // LoginValidator runs only after bean validation passed, and adds its errors to the same
      // result.
      loginValidator.validate(login, result);
    }
    if (result.hasErrors()) {
      return new ModelAndView("login", HttpStatus.BAD_REQUEST)
          .addObject("login", login)
          .addObject("ldapDomains", findLdapDomains())
          .addObject("showLdap", ldapConfig.isLdapInUse());

    }
    // The lookup happens only after both validations succeeded, and its result is passed on
    // without a null check.
    LicenseServerUser user = userRepository.findByEmail(login.getEmail());
    if (login.isRemember()) {
      // With remember chosen, loginSuccess receives a token holding the user and empty
      // credentials.
      authenticate(user, request, response);
    } else {
      // Without remember, any existing remember-me cookie is removed, so an earlier choice does
      // not carry over.
      cookieUtils.deleteCookie(REMEMBER_ME, request, response);
    }
    loginService.login(user);
    return redirect("/");
  }

  private void authenticate(LicenseServerUser user, HttpServletRequest request, HttpServletResponse response) {
    authSuccessHandler.loginSuccess(request, response, new UsernamePasswordAuthenticationToken(user, ""));
  }

  @PostMapping("/shutdown")
  @ResponseBody
  public String shutdown(HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (isShutdownAllowed(request)) {
      log.info("Shutdown by [{}]", request.getRemoteAddr());
      // Exit runs on the scheduler after a 500 ms delay rather than inline, so this call can
      // return its "Shutdown" text first.
      shutdownScheduler.schedule(ShutdownRunnable.getInstance(), 500L, TimeUnit.MILLISECONDS);
      response.setContentType("text/plain;charset=UTF-8");
      return "Shutdown";
    }
    // A refused request is logged, redirected to root, and given an empty body.
    log.warn("Unauthorized shutdown from [{}]", request);
    response.sendRedirect(request.getContextPath() + "/");
    return "";
  }

  // Rejects proxied requests; only a local remote address may shut the server down
  private boolean isShutdownAllowed(HttpServletRequest request) {
    if (StringUtils.isNotBlank(request.getHeader("X-Forwarded-For"))) {
      log.info("Fake ip header present on request: {}", request);
      return false;
    }
    return NetworkInterfaces.anyAddressLocal(request.getRemoteAddr());
  }
}
