/*
 * User administration: lists unassigned users, creates users with a role, changes an existing
 * user's role, sends invitation emails to pending team leads and deletes users. Each mutating
 * action reports through a flash attribute and redirects to the users list, while validation
 * failures re-render the form with status 400. Edits and deletions refuse to remove the last
 * administrator, and deletions also refuse to remove the acting user. Invitations are capped per
 * user through the cached counters in InvitationCounter.
 */
package licenseserver.web;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.validation.Valid;

import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.EventRepository;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RoleRepository;
import ls.repository.model.AccessGroup;
import ls.repository.model.EventType;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.web.form.UserEditForm;
import ls.web.form.UserForm;
import ls.service.ActivationLinkService;
import ls.service.ServerUrlBuilder;
import ls.util.mail.MailService;
import ls.util.mail.MailServiceSelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller for User management.
 */
@SecurityAnnotations.RequiresPermission(Permission.MANAGE_USERS_V2)
@Controller
public class UserController extends BaseWebController {
  private static final Logger log = LoggerFactory.getLogger(UserController.class);
  /**
   * Shared by role changes and deletions that would leave no administrator.
   */
  private static final String LAST_ADMIN_MESSAGE = "Cannot remove the last user from the administrator role.";
  /**
   * Counted per user id: counts 0 to 4 allow a send, so at most five successful invites go out
   * while the counter stays cached.
   */
  private static final int MAX_INVITATIONS = 5;

  @Resource private EventRepository eventRepository;
  @Resource private MailServiceSelector mailServiceSelector;
  @Resource private ActivationLinkService activationLinkService;
  @Resource private RoleRepository roleRepository;
  @Resource private LicenseServerUserRepository userRepository;
  @Resource private AccessGroupRepository teamRepository;
  @Resource private InvitationCounter invitationCounter;
  @Resource private ServerUrlBuilder urlBuilder;

  // region List

  @GetMapping("/settings/users")
  public ModelAndView index() {
    return new ModelAndView("ls_users/index")
        .addObject("users", listUsers())
        .addObject("adminCount", userRepository.findAdministrators().size());
  }

  private List<LicenseServerUser> listUsers() {
      // The listing shows only what findUnassignedUsers returns, not every user.
      return userRepository.findUnassignedUsers();
  }

  // endregion

  // region Add

  @GetMapping("/settings/user")
  public ModelAndView createForm() {
    return new ModelAndView("ls_users/create")
        .addObject("userForm", new UserForm())
        .addObject("roles", roleRepository.findAll());
  }

  @PostMapping("/settings/user")
  public ModelAndView createUser(
      @Valid UserForm form,
      BindingResult result,
      LicenseServerUser admin,
      RedirectAttributes attributes) {
    if (!result.hasErrors()) {
      // Email uniqueness is checked only after bean validation passes, so the repository is
      // queried only for forms that bound cleanly.
      if (userRepository.findByEmail(form.getEmail()) != null) {
        result.rejectValue("email", "userExists", "User already exists.");
      }
    }

    if (result.hasErrors()) {
      return new ModelAndView("ls_users/create", HttpStatus.BAD_REQUEST)
          .addObject("userForm", form)
          .addObject("roles", roleRepository.findAll());
    }

    LicenseServerUser user = form.toUser(roleRepository, userRepository);

    // store email in lower case
    user.setEmail(user.getEmail().toLowerCase());
    userRepository.saveUser(user);

    // The creating administrator is recorded as the actor and the new user as the subject.
    eventRepository.recordEvent(EventType.USER_CREATION, admin, user);
    log.info("{} was created.", user.toString());

    attributes.addFlashAttribute("success", "User added.");
    return redirectToUsers();
  }
  // endregion

  // region Edit

  @GetMapping("/settings/user/{id}")
  public ModelAndView editUser(@PathVariable("id") Long id, RedirectAttributes attributes) {
    LicenseServerUser user = userRepository.findById(id);
    // Users bound to a domain are refused like pending ones and reported as not found.
    if (user == null || user.getDomain() != null || user.isPending()) { // pending users cannot be updated
      attributes.addFlashAttribute("error", "User not found.");
      return redirectToUsers();
    } else {
      UserEditForm theForm = new UserEditForm();
      theForm.setId(user.getId());
      // The form starts with the user's current role preselected.
      theForm.setRoleId(user.getRole().getId());

      return new ModelAndView("ls_users/edit")
          .addObject("roles", roleRepository.findAll())
          .addObject("user", user)
          .addObject("adminCount", userRepository.findAdministrators().size())
          .addObject("userEditForm", theForm);
    }
  }

  @PostMapping(value = "/settings/user/")
  public ModelAndView updateUser(
      @Valid UserEditForm form,
      BindingResult result,
      RedirectAttributes attributes) {
    LicenseServerUser user = userRepository.findById(form.getId());
    // The same guard repeats on submit, so posting an id directly cannot update a domain-bound or
    // pending user.
    if (user == null || user.getDomain() != null || user.isPending()) { // pending users cannot be updated
      attributes.addFlashAttribute("error", "User not found.");
      return redirectToUsers();
    }

    if (!result.hasErrors()) {
      Long roleId = form.getRoleId();
      // The last-admin check applies only when the role actually changes; resubmitting the same
      // role skips it.
      if (!user.getRole().getId().equals(roleId)) {
        if (isLastAdmin(user)) {
          result.rejectValue("roleId", "lastAdmin", LAST_ADMIN_MESSAGE);
        }
      }
    }

    if (result.hasErrors()) {
      return new ModelAndView("ls_users/edit", HttpStatus.BAD_REQUEST)
          .addObject("roles", roleRepository.findAll())
          .addObject("user", user)
          .addObject("adminCount", userRepository.findAdministrators().size())
          .addObject("userEditForm", form);
    }

    // The new role is loaded by id only after all checks pass.
    user.setRole(roleRepository.findById(form.getRoleId()));
    userRepository.saveUser(user);
    attributes.addFlashAttribute("success", "User updated.");

    return redirectToUsers();
  }

  @PostMapping("/settings/user/{id}/invite")
  public ModelAndView inviteUser(
      @PathVariable("id") Long id,
      RedirectAttributes attributes) {

    // Checks run in order: the user exists, is still pending, is under the invite cap and has a
    // last team; each failure redirects with its own message.
    LicenseServerUser user = userRepository.findById(id);
    if (user == null) {
      attributes.addFlashAttribute("error", "User not found.");
      return redirectToUsers();
    }
    if (!user.isPending()) {
      attributes.addFlashAttribute("error", "User has already finished activation.");
      return redirectToUsers();
    }

    if (!canSendInvite(user)) {
      // A user at the cap gets the same message as a failed send, and the cap appears only in the
      // debug log.
      attributes.addFlashAttribute("error", "Sending invitation email to " + user.getEmail() + " failed.");
      log.debug("Has already sent maximum of {} times", MAX_INVITATIONS);
      return redirectToUsers();
    }

    // A user whose last team id resolves to nothing is treated as not being a team lead.
    AccessGroup team = getLastTeam(user);
    if (team == null) {
      attributes.addFlashAttribute("error", "User is not a team lead.");
      return redirectToUsers();
    }
    String teamName = team.getName();
    String email = user.getEmail();

    // The activation link is requested on every attempt, before the mail outcome is known.
    String response = mailServiceSelector.select()
        .sendTeamLeadInvite(email, activationLinkService.createUserActivationLink(user), teamName, urlBuilder.getBaseUrl());

    // Only a success status increments the counter, so failed sends don't use up the cap.
    if (MailService.STATUS_SUCCESS.equals(response)) {
      attributes.addFlashAttribute("success", "Email invite was sent to " + email + ".");
      recordInvite(user);
      return redirectToUsers();
    } else {
      attributes.addFlashAttribute("error", "Sending invitation email to " + email + " failed.");
      log.debug("mail service response: {}", response);
      return redirectToUsers();
    }
  }

  private boolean canSendInvite(LicenseServerUser user) {
    // With a counter at 5 this returns false and the invite is refused.
    return invitationCount(user).get() < MAX_INVITATIONS;
  }

  private void recordInvite(LicenseServerUser user) {
    invitationCount(user).incrementAndGet();
  }

  private AtomicInteger invitationCount(LicenseServerUser user) {
    // The counter comes from the cached InvitationCounter, so the same AtomicInteger is reused for
    // each user id.
    return invitationCounter.getCounter(user.getId());
  }

  @Nullable
  private AccessGroup getLastTeam(LicenseServerUser user) {
    return teamRepository.findById(user.getLastTeamId());
  }

  private boolean isLastAdmin(LicenseServerUser user) {
    // True when the user holds an administrator role and at most one administrator exists, e.g.
    // the sole admin trying to change role or being deleted.
    return user.getRole().isAdministrator() && userRepository.countAdministrators() <= 1;
  }

  // endregion

  // region Delete

  @PostMapping("/settings/user/{id}/delete")
  public ModelAndView deleteUser(
      @PathVariable("id") long id,
      LicenseServerUser user, // deleter
      RedirectAttributes attributes) {
    LicenseServerUser toDelete = userRepository.findById(id);
    if (toDelete == null) {
      attributes.addFlashAttribute("error", "User not found.");
      return redirectToUsers();
    }

    // The last-admin guard runs before the self-deletion check, so a sole admin deleting
    // themselves sees the last-admin message.
    if (isLastAdmin(toDelete)) {
      attributes.addFlashAttribute("error", LAST_ADMIN_MESSAGE);
      return redirectToUsers();
    }

    if (toDelete.getId().equals(user.getId())) {
      attributes.addFlashAttribute("error", "Cannot delete self.");
      return redirectToUsers();
    }

    // The event and the log use the user before it is deleted; the success flash is set first but
    // only shown after the redirect.
    eventRepository.recordEvent(EventType.USER_REMOVAL, user, toDelete);
    log.info("{} was deleted.", toDelete.toString());
    attributes.addFlashAttribute("success", "User deleted.");
    userRepository.deleteUser(toDelete);

    return redirectToUsers();
  }

  private ModelAndView redirectToUsers() {
    return redirect("/settings/users");
  }
  // endregion

}
