/*
 * Drives first-time activation of the server in three steps: online activation, offline
 * activation, then creation of the first administrator. Online activation sends the form fields as
 * query parameters to a backend URL built from configuration. The Base64 text it returns, or the
 * code pasted on the offline form, is decoded into a License2, verified, and its attributes are
 * stored through ActivationManager. Failures at any step are added as global errors to the
 * BindingResult. Each POST handler then re-renders its form with status 400 when errors exist, or
 * redirects to /activation/user when there are none.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.validation.Valid;

import ls.entity.reporting.ActivationEvent;
import ls.jobs.ReportDispatcher;
import licenseserver.repository.EventRepository;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RoleRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.EventType;
import ls.repository.model.LicenseServerUser;
import ls.service.LicenseVerifier;
import ls.service.license2.License2;
import ls.support.ActivationData;
import ls.support.ActivationManager;
import ls.support.SupportConstants;
import ls.support.VersionInfo;
import ls.util.HttpUtils;
import ls.util.JsonUtils;
import ls.web.form.OfflineForm;
import ls.web.form.OnlineForm;
import ls.web.form.UserForm;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ActivationController2 extends BaseWebController {

  private static final Logger log = LoggerFactory.getLogger(ActivationController2.class);
  /**
   * Both messages hold an HTML anchor pointing to the relative offline page, so users whose online
   * attempt fails are sent to the offline form.
   */
  private static final String backendUnreachableMessage = "Cannot reach examplesoft.example. Please use <a href=\"./offline\">offline activation</a>.";
  private static final String backendFailedMessage = "Activation failed on examplesoft.example backend. Try again or <a href=\"./offline\">use offline activation</a>.";
  private static final String activationPath = "/activation/";
  private static final String activationUserPath = "/activation/user";

  @Resource
  private HttpClient httpClient;
  @Resource
  private ReportDispatcher eventPublisher;
  @Resource
  private EventRepository eventRepository;
  @Resource
  private PropertyResolver propertyResolver;
  @Resource
  private ActivationManager activation;
  @Resource
  private SecurityAnnotations.LoginService loginService;
  @Resource
  private SystemSettingsRepository serverRepository;
  @Resource
  private RoleRepository roleRepository;
  @Resource
  private LicenseVerifier activationService;
  @Resource
  private LicenseServerUserRepository userRepository;


  /**
   * The placeholder is resolved on every call rather than cached. resolveRequiredPlaceholders
   * throws if update-site-host cannot be resolved.
   */
  private URI backendUri() {
    return URI.create(
        propertyResolver.resolveRequiredPlaceholders("${update-site-host}/license-server/registration/v2/")
    );
  }

  @GetMapping(activationPath)
  public ModelAndView showOnlineForm() {
    return new ModelAndView("activation/index")
        .addObject("onlineForm", new OnlineForm());
  }

  @GetMapping("/activation/offline")
  public ModelAndView showOfflineForm() {
    return new ModelAndView("activation/offline")
        .addObject("offlineForm", new OfflineForm())
        .addObject("version", VersionInfo.getVersion());
  }

  @PostMapping(activationPath)
  public ModelAndView submitOnline(@Valid OnlineForm onlineForm,
      BindingResult result) {
    // Backend activation runs only when the form passed bean validation.
    if (!result.hasErrors()) {
      callBackend(onlineForm, result);
    }
    // errors are checked a second time because callBackend adds global errors to the same
    // BindingResult.
    if (result.hasErrors()) {
      return new ModelAndView("activation/index", HttpStatus.BAD_REQUEST)
          .addObject("onlineForm", onlineForm);
    }
    return redirect(activationUserPath);
  }

  private void callBackend(OnlineForm onlineForm, BindingResult result) {
    // The response stays null if building or executing the request throws, and it is still handed
    // to consumeQuietly in finally.
    HttpResponse response = null;
    try {
      HttpGet serverPage = new HttpGet(buildActivationUri(onlineForm));
      serverPage.setConfig(HttpUtils.buildRequestConfig(20, TimeUnit.SECONDS));
      response = httpClient.execute(serverPage);
      // A JSON content type is checked before the status code, so a JSON body is treated as a
      // backend error report even with status 200. Only a non-JSON 200 body is taken as the Base64
      // license.
      if (isJsonResponse(response)) {
        reportJsonErrors(response, result);
      } else if (response.getStatusLine().getStatusCode() != HttpStatus.OK.value()) {
        reportBackendError(response, result);
      } else {
        // true marks this as online activation, so activate reports decoding or verification
        // failures with the backend-unreachable message rather than the invalid-code message.
        activate(result, EntityUtils.toString(response.getEntity(), SupportConstants.UTF8_CHARSET), true);
      }
    } catch (Exception e) {
      log.error("Failed to connect to Examplesoft backend at {} for activation", backendUri(), e);
      result.reject("backendUnreachable", backendUnreachableMessage);
    } finally {
      HttpUtils.consumeQuietly(response);
    }
  }

  /**
   * Each form field becomes one query parameter on the backend base URI, together with the running
   * server version.
   */
  private URI buildActivationUri(OnlineForm form) throws URISyntaxException {
    return new URIBuilder(backendUri())
        .addParameter("email", form.getEmail())
        .addParameter("first_name", form.getFirstName())
        .addParameter("last_name", form.getLastName())
        .addParameter("organization", form.getCompany())
        .addParameter("version", VersionInfo.getVersion())
        .build();
  }

  private void reportBackendError(HttpResponse response, Errors errors) throws IOException {
    // The whole response body is read into the log line, together with the status line.
    log.warn("Examplesoft back-end error during activation. status: {}, body: '{}'", response.getStatusLine(), EntityUtils.toString(response.getEntity()));
    errors.reject("activationBackendError", backendFailedMessage);
  }

  /**
   * Only the MIME type is compared, so "application/json; charset=UTF-8" matches. A missing
   * Content-Type header counts as non-JSON, and the caller falls through to the status check.
   */
  private boolean isJsonResponse(HttpResponse response) {
    String jsonMime = ContentType.APPLICATION_JSON.getMimeType();
    Header header = response.getFirstHeader("Content-Type");
    if (header == null) {
      return false;
    }
    return jsonMime.equals(ContentType.parse(header.getValue()).getMimeType());
  }

  private void reportJsonErrors(HttpResponse response, Errors errors) throws IOException {
    String json = EntityUtils.toString(response.getEntity());
    // path returns a missing node when "revalidate" is absent, and iterating it yields nothing. In
    // that case nothing is logged, but the generic error below is still recorded.
    for(JsonNode node : JsonUtils.parse(json).path("revalidate")) {
      log.warn("Examplesoft back-end returned error during activation: '{}'", node.path("message").textValue());
    }
    errors.reject("activationBackendError", backendFailedMessage);
  }

  @PostMapping(value = "/activation/offline")
  public ModelAndView submitOffline(@Valid OfflineForm offlineForm, BindingResult result) {
    if (!result.hasErrors()) {
      // "\v+" removes runs of vertical whitespace such as line breaks, so a code pasted wrapped
      // over several lines decodes as one Base64 string. Spaces and tabs are kept.
      String strippedLicense = offlineForm.getCode().replaceAll("\\v+", "");
      activate(result, strippedLicense, false);
    }
    if (result.hasErrors()) {
      return new ModelAndView("activation/offline", HttpStatus.BAD_REQUEST)
          .addObject("offlineForm", offlineForm)
          .addObject("version", VersionInfo.getVersion());
    }
    return redirect(activationUserPath);
  }

  @GetMapping(value = activationUserPath)
  public ModelAndView showAddAdmin() {
    // Once an administrator exists, the page redirects back to the activation start. Otherwise the
    // form is prefilled with the email stored at activation.
    if (activation.hasAdmin()) {
      return redirect(activationPath);
    }
    ActivationData data = activation.getActivationData();
    UserForm userForm = new UserForm();
    userForm.setEmail(data.getEmail());
    return new ModelAndView("activation/addAdmin")
        .addObject("userForm", userForm);
  }

  @PostMapping(value = activationUserPath)
  public ModelAndView createAdmin(@Valid UserForm userForm, BindingResult result) {
    // The POST repeats the admin check, so this path can create an administrator only while none
    // exists.
    if (activation.hasAdmin()) {
      return redirect(activationPath);
    }
    // The duplicate-email check runs only after validation passed, and the error is attached to
    // the email field.
    if (!result.hasErrors() && userRepository.findByEmail(userForm.getEmail()) != null) {
      result.rejectValue("email", "userExists", "User already exists.");
    }
    if (result.hasErrors()) {
      return new ModelAndView("activation/addAdmin", HttpStatus.BAD_REQUEST)
          .addObject("userForm", userForm);
    }
    LicenseServerUser user = new LicenseServerUser(userForm.getEmail(), userRepository.generateToken());
    user.setPassword(userForm.getPassword());
    user.setRole(roleRepository.findAdministrator());
    userRepository.saveUser(user);
    // The new administrator is logged in before the redirect, so "/" opens in that user's session.
    loginService.login(user);
    return redirect("/");
  }

  /**
   * Steps run in order: decode, verify, read attributes, store, record event, set first activation
   * time, schedule report. An exception at any step skips all later ones.
   */
  private void activate(Errors errors, String base64License, boolean onlineActivation) {
    try {
      License2 license = License2.fromBytes(Base64.decode(base64License));
      activationService.verifyWithJRebelKey(license);
      // The attribute keys differ in case: "Email" and "Organization" are capitalised. A
      // non-String attribute value throws ClassCastException, which the generic catch below
      // handles.
      String firstName = (String) license.getAttribute("firstName");
      String lastName = (String) license.getAttribute("lastName");
      String email = (String) license.getAttribute("Email");
      String company = (String) license.getAttribute("Organization");
      activation.activate(firstName, lastName, email, company);
      logActivationEvent();
      serverRepository.initFirstActivationTime();
      eventPublisher.scheduleReport(new ActivationEvent(serverRepository));
    } catch (IOException e) {
      errors.reject("activationSaveFailed", "Unable to store activation information.");
      log.error("Unable to store activation information.", e);
    } catch (Exception e) {
      log.error("Unable to activate at Examplesoft. Online: {}", onlineActivation, e);
      // The error shown depends on the mode: online failures show the backend-unreachable message,
      // offline failures show "Invalid activation code."
      if (onlineActivation) {
        errors.reject("backendUnreachable", backendUnreachableMessage);
      } else {
        errors.reject("invalidActivationCode", "Invalid activation code.");
      }
    }
  }

  private void logActivationEvent() {
    // The event is built from the data ActivationManager holds after activate, not from the
    // license attributes. ImmutableMap rejects null values, so a missing field throws
    // NullPointerException, which activate's generic catch handles.
    ActivationData activationData = activation.getActivationData();
    eventRepository.recordEvent(
        EventType.PRODUCT_ACTIVATION,
        null,
        ImmutableMap.<String, Object>builder()
            .put("firstName", activationData.getFirstName())
            .put("lastName", activationData.getLastName())
            .put("email", activationData.getEmail())
            .put("company", activationData.getCompany())
            .build()
    );
  }

}
