/*
 * Serves two email-confirmation flows. In the first, a license-server user opens an activation
 * link, sets a password on the pending account and is logged in. In the second, an agent client
 * opens a verification link that moves its pending clients to the verified state. The link service
 * turns each token into a string array, and the two private parsers read its fields by position.
 * Agents poll the client-state endpoint, which answers pending, timed out or confirmed. All
 * handlers run inside a class-level transaction.
 */
package licenseserver.web;

import com.avaje.ebean.EbeanServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import ls.entity.json.JsonResponseService;
import ls.entity.reporting.ClientEmailVerificationEvent;
import ls.jobs.ReportDispatcher;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RebelClientRepository;
import licenseserver.repository.RebelUserRepository;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.service.ActivationLinkService;
import ls.service.DomainVerificationService;
import ls.support.SeatLevels;
import ls.util.ErrorResponseHelper;
import ls.web.form.UserForm;
import licenseserver.web.LoginService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@Transactional
public class ActivationController extends BaseWebController {

  private static final Logger LOG = LoggerFactory.getLogger(ActivationController.class);
  /**
   * Shown when a client verification token cannot be parsed or does not match a stored client and
   * its user.
   */
  private static final String expiredMessage = "This activation verification link has expired. Please reactivate the "
          + "ZT product to receive a new verification email and try again.";
  private static final String alreadyVerifiedMessage = "Email verification is already completed.";

  @Resource
  private ActivationLinkService linkCodec;
  @Resource
  private LoginService loginService;
  @Resource
  private ErrorResponseHelper cookieHelper;
  @Resource
  private LicenseServerUserRepository licenseServerUserRepository;
  @Resource
  private ReportDispatcher eventPublisher;
  @Resource
  private JsonResponseService jsonResponseService;
  @Resource
  private RebelUserRepository rebelUserRepository;
  @Resource
  private RebelClientRepository rebelClientRepository;
  @Resource
  private DomainVerificationService domainVerificationService;
  @Resource
  private EbeanServer database;


  /**
   * Both paths show the same page. A user who is no longer pending is redirected home, an unknown
   * or malformed token shows the failure view, and only a pending user gets the form prefilled
   * from their record.
   */
  @GetMapping(value = { "/user/activation/{token}", "/activation/user/{token}" })
  public ModelAndView showActivationPage(@PathVariable("token") String token) {
    ActivationResult result = resolveActivation(token);
    if (result.removed) // user is already activated
      return redirect("/"); // redirect to main page
    if (!result.exists)
      return new ModelAndView("ls_users/pendingCreateFail");
    return new ModelAndView("ls_users/pendingCreate")
                                                     .addObject("userForm", new UserForm(result.user))
                                                     .addObject("token", token);
  }

  @PostMapping(value = { "/user/activation/{token}" })
  public ModelAndView completeActivation(@PathVariable("token") String token, @Valid UserForm userForm, BindingResult result,
                                         HttpServletRequest request,
                                         HttpServletResponse response) {
    // The token is resolved again on submit instead of being trusted from the earlier page, so a
    // user activated or deleted in the meantime is sent home with no changes.
    LicenseServerUser user = resolveActivation(token).user;
    if (user == null || !user.isPending()) // just return the generic page
      return redirect("/");

    if (result.hasErrors()) {
      userForm.setEmail(user.getEmail()); // restore the user's email address when returning with errors
      return new ModelAndView("ls_users/pendingCreate", HttpStatus.BAD_REQUEST)
                                                                               .addObject("userForm", userForm)
                                                                               .addObject("token", token);
    }

    user.setPassword(userForm.getPassword());
    // Clearing the pending flag is what makes any later visit with the same token redirect home.
    user.setPending(false);
    licenseServerUserRepository.saveUser(user);
    LOG.debug("Completed registration for user {}", user.getEmail());
    // The remember-me cookie is removed before the login service opens the new session.
    cookieHelper.deleteCookie(LoginController.REMEMBER_ME, request, response);
    loginService.login(user);

    return redirect("/");
  }

  @Nonnull
  private ActivationResult resolveActivation(String token) {
    String[] data = linkCodec.parseToken(token);
    if (data.length < 3)
      return ActivationResult.forInvalid();

    long userId = Long.parseLong(data[1]);
    LOG.info("Decrypted url data: {}", Arrays.toString(data));
    LicenseServerUser user = licenseServerUserRepository.findById(userId);
    if (user == null) {
      LOG.debug("Didn't find user by id");
      return ActivationResult.forInvalid();
    } else if (user.isPending()) {
      LOG.debug("User is pending, all correct");
      return ActivationResult.forPendingUser(user);
    } else {
      LOG.debug("Not valid activation case");
      return ActivationResult.forRemovedUser();
    }
  }

  /**
   * With domain verification off, every client is reported confirmed without a lookup. Otherwise
   * an unknown installation guid gets the timed-out response, a client still pending verification
   * gets the pending response, and any other state is confirmed.
   */
  @GetMapping(value = "/api/rebel-client/state/{guid}")
  public @ResponseBody
  JsonNode clientState(@PathVariable("guid") String guid) {
    if (!domainVerificationService.isEnabled()) {
      return confirmedResponse();
    }
    // The guid arrives URL-encoded in the path and is decoded as UTF-8 before the lookup.
    RebelClient client = rebelClientRepository.findByInstallationGuid(decodeUrl(guid));
    if (client == null) {
      return jsonResponses.toJsonNode(jsonResponseService.getRebelClientTimedOut());
    }
    if (SeatLevels.PENDING_VERIFICATION.equals(client.getState())) {
      return jsonResponses.toJsonNode(jsonResponseService.getRebelClientPending());
    }
    return confirmedResponse();
  }

  private static String decodeUrl(String value) {
    try {
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private JsonNode confirmedResponse() {
    return jsonResponses.toJsonNode(jsonResponseService.getRebelClientConfirmedResponse());
  }

  /**
   * Marks every matched pending client verified, saves it and schedules a report carrying the
   * link's age. An empty list means the link was valid but nothing is pending any more, so the
   * already-verified page is shown. The success text uses the first client's product, which all
   * matched clients share because of the lookup's product filter.
   */
  @GetMapping(value = "/rebel-client/activate/{token}")
  public ModelAndView activate(@PathVariable("token") String token) {
    ActivationLookup lookup = parseActivationLink(token);
    if (!lookup.valid) {
      return failurePage();
    }
    if (lookup.clients.isEmpty()) {
      return alreadyVerifiedPage();
    }
    for (RebelClient client : lookup.clients) {
      LOG.info("Activated client: {}", client);
      client.setState(SeatLevels.VERIFIED);
      rebelClientRepository.saveClient(client);
      eventPublisher.scheduleReport(new ClientEmailVerificationEvent(client, lookup.hoursSinceCreated(), rebelUserRepository));
    }
    return successPage(lookup.clients.get(0).getProduct());
  }

  private ModelAndView successPage(Product product) {
    return confirmationPage("green", "Email verification successful!", productMessage(product));
  }

  /**
   * Any product without a case here throws IllegalArgumentException, so a new product needs a
   * message before its clients can be verified.
   */
  @Nonnull
  static String productMessage(@Nonnull Product product) {
    switch (product) {
      case JRebel: return "You can now start using JRebel.";
      case XRebel: return "Restart your application server to start using XRebel.";
      case JRebelForAndroid: return "Press Run with JRebel for Android in Android Studio to continue.";
      default:
        throw new IllegalArgumentException("unexpected product " + product);
    }
  }

  @Nonnull
  private ActivationLookup parseActivationLink(String token) {
    String data[] = linkCodec.parseToken(token);
    if (data.length < 3) {
      return ActivationLookup.invalid();
    }
    Date createdAt = new Date(Long.parseLong(data[0]));
    long clientId = Long.parseLong(data[1]);
    long userId = Long.parseLong(data[2]);
    LOG.info("Decrypted url data: {}, link created: {}", Arrays.toString(data), createdAt);

    RebelClient seedClient = rebelClientRepository.findById(clientId);
    if (seedClient == null) {
      return ActivationLookup.invalid();
    }
    if (!seedClient.getRebelUser().getId().equals(userId)) {
      LOG.info("RebelClient user mismatch from activation link: {}", seedClient);
      return ActivationLookup.invalid();
    }

    // Collects the same user's clients for the same product that are still pending and whose id is
    // not above the linked client's, so one link also verifies earlier pending clients. For
    // example, a link for client 12 also covers pending client 7 of that user and product, but not
    // client 15.
    List<RebelClient> clients = database.find(RebelClient.class).where()
        .eq("rebelUser.id", seedClient.getRebelUser().getId())
        .eq("state", SeatLevels.PENDING_VERIFICATION)
        .eq("product", seedClient.getProduct().name())
        .le("id", seedClient.getId())
        .findList();

    return ActivationLookup.valid(clients, createdAt);
  }

  private ModelAndView failurePage() {
    return confirmationPage("red","Email verification failed.",expiredMessage);
  }

  private ModelAndView alreadyVerifiedPage() {
    return confirmationPage("", "", alreadyVerifiedMessage);
  }

  private ModelAndView confirmationPage(String titleClass, String title, String body) {
    return new ModelAndView("email_confirmation/common")
        .addObject("titleClass", titleClass)
        .addObject("title", title)
        .addObject("body", body);
  }
}
