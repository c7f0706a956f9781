package licenseserver.web;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import licenseserver.repository.LicenseServerUserRepository;
import ls.repository.model.LicenseServerUser;
import ls.service.ActivationLinkService;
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
import org.springframework.web.servlet.ModelAndView;

@Controller
@Transactional
public class ActivationController extends BaseWebController {

  private static final Logger LOG = LoggerFactory.getLogger(ActivationController.class);

  @Resource
  private ActivationLinkService linkCodec;
  @Resource
  private LoginService loginService;
  @Resource
  private ErrorResponseHelper cookieHelper;
  @Resource
  private LicenseServerUserRepository licenseServerUserRepository;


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
    user.setPending(false);
    licenseServerUserRepository.saveUser(user);
    LOG.debug("Completed registration for user {}", user.getEmail());
    cookieHelper.deleteCookie("remember", request, response);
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
}
