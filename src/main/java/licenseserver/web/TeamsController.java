package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.CsvDownloadCounter;
import licenseserver.repository.EventRepository;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RoleRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.entity.TeamsPopupProductInformation;
import ls.entity.reporting.csv.TeamsCsvDownloadedEvent;
import ls.entity.team.TeamResponseDto;
import ls.entity.team.TeamValidationResponseDto;
import ls.jobs.ReportDispatcher;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessGroupManager;
import ls.repository.model.AccessToken;
import ls.repository.model.EventType;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.service.ActivationLinkService;
import ls.service.SeatService;
import ls.service.ServerUrlBuilder;
import ls.service.TeamCsvExporter;
import ls.support.SupportConstants;
import ls.util.mail.MailService;
import ls.util.mail.MailServiceSelector;
import ls.web.form.AccessGroupForm;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Team (access group) management: pages under /token/, JSON under /rest/token/.
 * <p/>
 * Users with VIEW_GROUPS_V2 or MANAGE_GROUPS_V2 see every team, team leads their own ones
 * ({@link AccessGroupRepository#findVisibleGroups}). A team is edited by those {@link AccessGroup#isEditableBy}
 * allows; creating and deleting teams need MANAGE_GROUPS_V2.
 */
@SecurityAnnotations.AuthRequired
@Controller
public class TeamsController extends BaseWebController {
  private static final Logger log = LoggerFactory.getLogger(TeamsController.class);

  @Resource private AccessGroupRepository groupRepository;
  @Resource private AccessTokenRepository tokenRepository;
  @Resource private LicenseServerUserRepository userRepository;
  @Resource private RoleRepository roleRepository;
  @Resource private EventRepository eventRepository;
  @Resource private SeatService seatService;
  @Resource private TeamsPopupProductInformation productInformation;
  @Resource private TeamCsvExporter csvExporter;
  @Resource private MailServiceSelector mailServiceSelector;
  @Resource private ActivationLinkService activationLinkService;
  @Resource private ServerUrlBuilder urlBuilder;
  @Resource private ReportDispatcher eventPublisher;
  @Resource private SystemSettingsRepository internalStorage;
  @Resource private MessageSource messageSource;

  // region List

  @GetMapping("/token/")
  public ModelAndView index(LicenseServerUser currentUser) {
    List<AccessGroup> groups = groupRepository.findVisibleGroups(currentUser);
    // Ids of every token of the visible teams, so seats are counted in one repository call instead
    // of one per token.
    List<Long> tokenIds = new ArrayList<>();
    for (AccessGroup group : groups) {
      for (AccessToken token : group.getTokens()) {
        tokenIds.add(token.getId());
      }
    }
    return new ModelAndView("tokens/index")
        .addObject("accessGroups", groups)
        .addObject("seatCounts", tokenRepository.countSeatsByIds(tokenIds))
        .addObject("canManage", currentUser.hasPermission(Permission.MANAGE_GROUPS_V2));
  }

  @GetMapping("/token/teams.csv")
  public ResponseEntity<String> exportCsv(LicenseServerUser currentUser) {
    // The event and the download counter are recorded before the export is built, so a failing
    // export still counts as a download.
    eventPublisher.scheduleReport(new TeamsCsvDownloadedEvent(currentUser));
    internalStorage.incrementCsvDownloadCount(CsvDownloadCounter.TEAMS);
    return ResponseEntity
        .ok()
        .header(contentDispositionHeader, "attachment; filename=teams.csv")
        .contentType(SupportConstants.CSV_MEDIA_TYPE)
        .body(csvExporter.export(groupRepository.findVisibleGroups(currentUser)));
  }

  // endregion

  // region Add and edit

  @GetMapping("/token/add")
  @SecurityAnnotations.RequiresPermission(Permission.MANAGE_GROUPS_V2)
  public ModelAndView createForm() {
    // One blank token per product, so a new team's form shows a row for every product.
    List<AccessToken> tokens = new ArrayList<>();
    for (TeamsPopupProductInformation.Dto dto : productInformation.getProductSeatsDtos()) {
      AccessToken token = new AccessToken();
      token.setProduct(dto.product);
      tokens.add(token);
    }
    AccessGroupForm form = new AccessGroupForm();
    form.setTokens(tokens);
    return new ModelAndView("tokens/edit").addObject("accessGroupForm", form);
  }

  @GetMapping("/token/{id}")
  public ModelAndView editForm(@PathVariable("id") long id, LicenseServerUser currentUser, RedirectAttributes attributes) {
    // Null covers a missing team, the total token and a team the user may not edit. All three show
    // the same "not found" message.
    AccessGroup group = findEditableGroup(id, currentUser);
    if (group == null) {
      attributes.addFlashAttribute("error", "Team not found.");
      return redirectToTeams();
    }
    return new ModelAndView("tokens/edit").addObject("accessGroupForm", AccessGroupForm.from(group, userRepository));
  }

  @PostMapping("/rest/token/validate")
  @ResponseBody
  public JsonNode validateTeam(
      @Valid AccessGroupForm form,
      BindingResult result,
      LicenseServerUser currentUser,
      HttpServletResponse response) {
    // Same checks as saving, but nothing is stored.
    checkTeam(form, result, currentUser);
    if (result.hasErrors()) {
      response.setStatus(HttpStatus.BAD_REQUEST.value());
      return errorsToJson(result, messageSource);
    }

    String email = form.getTeamLeadEmail();
    // True only when a lead email is given and no user has it yet, that is, when saving would
    // create a pending user.
    boolean newUser = email != null && userRepository.findByEmail(email) == null;
    return jsonResponses.toJsonNode(new TeamValidationResponseDto(newUser, email, StringUtils.trim(form.getName())));
  }

  @PostMapping("/rest/token/save")
  @ResponseBody
  public JsonNode saveTeam(
      @Valid AccessGroupForm form,
      BindingResult result,
      LicenseServerUser currentUser,
      HttpServletResponse response) {
    // Besides filling result, this throws AccessDeniedException when creating without
    // MANAGE_GROUPS_V2.
    AccessGroup group = checkTeam(form, result, currentUser);
    if (result.hasErrors()) {
      response.setStatus(HttpStatus.BAD_REQUEST.value());
      return errorsToJson(result, messageSource);
    }

    // After the error check, a null group can only mean a new team, because a missing team is
    // rejected in checkTeam.
    boolean created = group == null;
    boolean leadChanged;
    if (created) {
      group = form.get();
      // Each token needs the back-reference to its group before the group is saved.
      for (AccessToken token : group.getTokens()) {
        token.setGroup(group);
      }
      // A new team gets a lead only if an email was given.
      leadChanged = form.getTeamLeadEmail() != null;
    } else {
      // Null-safe and case-insensitive. Changing only the case is not a change, both null counts
      // as equal, and clearing the email counts as a change.
      leadChanged = !StringUtils.equalsIgnoreCase(form.getTeamLeadEmail(), teamLeadEmail(group));
      updateGroup(group, form);
      if (leadChanged) {
        // Old managers are dropped only when the lead changed. If the email was cleared, no new
        // lead is added below.
        group.getManagers().clear();
      }
    }

    // The manager is added before the save so it is stored with the group. Lead stays null when
    // the lead is unchanged or removed.
    UserWithFlag lead = leadChanged && form.getTeamLeadEmail() != null ? addTeamLead(group, form.getTeamLeadEmail()) : null;
    groupRepository.save(group);
    if (created) {
      eventRepository.recordEvent(EventType.ACCESS_TOKEN_CREATION, currentUser, group);
      log.info("{} was created.", group);
    }

    // The email goes out only after the save. A failed email does not undo the save; it is only
    // reported as emailSuccess false. No new lead counts as success.
    boolean emailSuccess = lead == null || sendTeamLeadEmail(lead.user, group);
    return jsonResponses.toJsonNode(new TeamResponseDto(group, form.getTeamLeadEmail(), lead == null, emailSuccess, lead != null && lead.created));
  }

  /**
   * Checks that the user may save the form and that the name is free.
   *
   * @return the team being edited, or null for a new team.
   */
  @Nullable
  private AccessGroup checkTeam(AccessGroupForm form, BindingResult result, LicenseServerUser currentUser) {
    AccessGroup group = null;
    // A form without an id creates a team and needs MANAGE_GROUPS_V2. Editing only needs
    // findEditableGroup to pass.
    if (form.getId() == null) {
      if (!currentUser.hasPermission(Permission.MANAGE_GROUPS_V2)) {
        throw new AccessDeniedException("Creating teams needs " + Permission.MANAGE_GROUPS_V2);
      }
    } else {
      group = findEditableGroup(form.getId(), currentUser);
      if (group == null) {
        // Global error. Returning here skips the name check for a team that does not exist.
        result.reject("teamMissing", "Team not found.");
        return null;
      }
    }

    // The name is read only if it passed field validation, and then gets at most one error.
    if (!result.hasFieldErrors("name")) {
      // Trimmed, case-insensitive comparison, so renaming " Dev " to "dev" does not reject the
      // team for its own name.
      boolean renamed = group == null || !group.getName().trim().equalsIgnoreCase(form.getName().trim());
      if (renamed && groupRepository.nameExists(form.getName())) {
        result.rejectValue("name", "duplicateTeam", "Team with the same name already exists.");
      }
    }
    return group;
  }

  private void updateGroup(AccessGroup group, AccessGroupForm form) {
    // Stored trimmed; a null name becomes "".
    group.setName(StringUtils.trimToEmpty(form.getName()));
    group.setSubnetMask(form.getSubnetMask());
    for (AccessToken formToken : form.getTokens()) {
      // An existing token of the same product is updated in place. Only products without a token
      // take the form's token. Tokens absent from the form are left unchanged.
      AccessToken token = group.getToken(formToken.getProduct());
      if (token == null) {
        token = formToken;
        token.setGroup(group);
        group.getTokens().add(token);
      }
      token.setActive(formToken.isActive());
      token.setMaxUsers(formToken.getMaxUsers());
    }
  }

  @Nullable
  private String teamLeadEmail(AccessGroup group) {
    // Read through the same form mapping as the edit page, so the comparison matches what the form
    // showed.
    return AccessGroupForm.from(group, userRepository).getTeamLeadEmail();
  }

  /**
   * Makes the user with the email the team's lead; a new user is created as a pending team lead.
   *
   * @return the user, flagged if it was created.
   */
  private UserWithFlag addTeamLead(AccessGroup group, String email) {
    LicenseServerUser user = userRepository.findByEmail(email);
    boolean created = user == null;
    if (created) {
      user = new LicenseServerUser(email.toLowerCase(), userRepository.generateToken());
      // Pending until the account is created through the activation link sent by
      // sendTeamLeadEmail.
      user.setPending(true);
      user.setRole(roleRepository.findTeamLead());
      userRepository.saveUser(user);
      log.info("{} was created as team lead.", user);
    }

    AccessGroupManager manager = new AccessGroupManager(user);
    manager.setGroup(group);
    group.getManagers().add(manager);
    return new UserWithFlag(user, created);
  }

  /**
   * A pending user gets the invitation to create an account (as UserController sends it), others a notice.
   */
  private boolean sendTeamLeadEmail(LicenseServerUser user, AccessGroup group) {
    MailService mailService = mailServiceSelector.select();
    // Any pending user, including an existing one not yet activated, gets an invite with a new
    // activation link. Other users get a notice.
    String status = user.isPending()
        ? mailService.sendTeamLeadInvite(user.getEmail(), activationLinkService.createUserActivationLink(user), group.getName(), urlBuilder.getBaseUrl())
        : mailService.sendTeamLeadTeamAdded(user.getEmail(), urlBuilder.getBaseUrl(), group.getName());
    // Any status other than STATUS_SUCCESS counts as a failure and is logged only at debug level.
    if (!MailService.STATUS_SUCCESS.equals(status)) {
      log.debug("mail service response: {}", status);
      return false;
    }
    return true;
  }

  // endregion

  // region Regenerate and delete

  @PostMapping("/token/{id}/regenerate")
  public ModelAndView regenerateToken(
      @PathVariable("id") long id,
      LicenseServerUser currentUser,
      RedirectAttributes attributes) {
    // Needs only edit rights on the team, not MANAGE_GROUPS_V2.
    AccessGroup group = findEditableGroup(id, currentUser);
    if (group == null) {
      attributes.addFlashAttribute("error", "Team not found.");
      return redirectToTeams();
    }

    group.generateAuthToken();
    groupRepository.save(group);
    eventRepository.recordEvent(EventType.ACCESS_TOKEN_REGENERATION, currentUser, group);
    log.info("{} got a new team URL.", group);

    // The flash message shows the URL built from the newly generated token.
    attributes.addFlashAttribute("success", "New team URL for " + group.getName() + ": " + urlBuilder.buildTokenUrl(group));
    return redirectToTeams();
  }

  @PostMapping("/token/{id}/delete")
  @SecurityAnnotations.RequiresPermission(Permission.MANAGE_GROUPS_V2)
  public ModelAndView deleteTeam(
      @PathVariable("id") long id,
      LicenseServerUser currentUser,
      RedirectAttributes attributes) {
    // The permission annotation and findEditableGroup both apply, so the total token can never be
    // deleted.
    AccessGroup group = findEditableGroup(id, currentUser);
    if (group == null) {
      attributes.addFlashAttribute("error", "Team not found.");
      return redirectToTeams();
    }

    // The group's reservations are deactivated before the group is deleted.
    seatService.deactivateGroupReservations(group);
    groupRepository.delete(group);
    eventRepository.recordEvent(EventType.ACCESS_TOKEN_REMOVAL, currentUser, group);
    log.info("{} was deleted.", group);

    attributes.addFlashAttribute("success", "Team deleted.");
    return redirectToTeams();
  }

  // endregion

  @Nullable
  private AccessGroup findEditableGroup(long id, LicenseServerUser user) {
    AccessGroup group = groupRepository.findById(id);
    // Every edit, regenerate and delete path goes through this check, so the total token is never
    // changed here.
    if (group == null || group.isTotalToken() || !group.isEditableBy(user)) {
      return null;
    }
    return group;
  }

  private ModelAndView redirectToTeams() {
    return redirect("/token/");
  }
}
