package licenseserver.web;

import javax.annotation.Resource;

import licenseserver.repository.LdapDomainRepository;
import licenseserver.repository.LdapGroupRoleRepository;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RoleRepository;
import ls.entity.LdapDomainInfo;
import ls.repository.model.LdapDomain;
import ls.repository.model.LdapGroupRole;
import ls.repository.model.Permission;
import ls.service.LdapAuthService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * LDAP domains the web console users log in through, and the roles their groups give.
 */
@SecurityAnnotations.RequiresPermission(Permission.MANAGE_USERS_V2)
@Controller
public class LdapController extends BaseWebController {
    private static final Logger log = LoggerFactory.getLogger(LdapController.class);

    @Resource
    private LdapDomainRepository domainRepository;

    @Resource
    private LdapGroupRoleRepository groupRoleRepository;

    @Resource
    private LdapAuthService ldapAuthService;

    @Resource
    private LicenseServerUserRepository userRepository;

    @Resource
    private RoleRepository roleRepository;

    @InitBinder("domain")
    public void initBinder(WebDataBinder binder) {
        binder.setDisallowedFields("id", "password", "defaultRole");
    }

    @GetMapping("/ldap")
    public ModelAndView index() {
        return new ModelAndView("ldap/index").addObject("domains", domainRepository.findAll());
    }

    @GetMapping("/ldap/{id}")
    public ModelAndView domainPage(@PathVariable("id") long id) {
        LdapDomain domain = domainRepository.findById(id);
        if (domain == null) {
            return redirect("/ldap");
        }
        LdapDomainInfo info = new LdapDomainInfo(domain, groupRoleRepository.findByDomainId(id),
                ldapAuthService.testConnection(domain), ldapAuthService.getUnmappedGroups(domain), userRepository.findByDomain(domain));
        return new ModelAndView("ldap/domain").addObject("info", info).addObject("roles", roleRepository.findAll());
    }

    @GetMapping("/ldap/add")
    public ModelAndView addPage() {
        return editView(new LdapDomain(), HttpStatus.OK);
    }

    @GetMapping("/ldap/{id}/edit")
    public ModelAndView editPage(@PathVariable("id") long id) {
        LdapDomain domain = domainRepository.findById(id);
        return domain == null ? redirect("/ldap") : editView(domain, HttpStatus.OK);
    }

    @ModelAttribute("domain")
    public LdapDomain domain(@RequestParam(value = "id", required = false) Long id) {
        LdapDomain domain = id == null ? null : domainRepository.findById(id);
        return domain == null ? new LdapDomain() : domain;
    }

    @PostMapping("/ldap/save")
    public ModelAndView save(@ModelAttribute("domain") LdapDomain domain, BindingResult result,
            @RequestParam(value = "password", required = false) String password,
            @RequestParam(value = "defaultRoleId", required = false) Long defaultRoleId,
            RedirectAttributes attributes) {
        if (StringUtils.isBlank(domain.getName())) {
            result.rejectValue("name", "required", "Name is required.");
        }
        if (StringUtils.isBlank(domain.getHostname())) {
            result.rejectValue("hostname", "required", "Hostname is required.");
        }
        if (result.hasErrors()) {
            return editView(domain, HttpStatus.BAD_REQUEST);
        }
        if (StringUtils.isNotEmpty(password)) {
            domain.setPassword(password);
        }
        domain.setDefaultRole(defaultRoleId == null ? null : roleRepository.findById(defaultRoleId));
        domainRepository.save(domain);
        log.info("LDAP domain {} saved", domain.getName());
        attributes.addFlashAttribute("success", "LDAP domain saved.");
        return redirect("/ldap/" + domain.getId());
    }

    @PostMapping("/ldap/{id}/delete")
    public ModelAndView delete(@PathVariable("id") long id, RedirectAttributes attributes) {
        LdapDomain domain = domainRepository.findById(id);
        if (domain == null) {
            attributes.addFlashAttribute("error", "LDAP domain does not exist.");
        } else if (userRepository.countByDomain(domain) > 0) {
            attributes.addFlashAttribute("error", "LDAP domain has users, delete them first.");
        } else {
            for (LdapGroupRole groupRole : groupRoleRepository.findByDomainId(id)) {
                groupRoleRepository.delete(groupRole);
            }
            domainRepository.delete(domain);
            log.info("LDAP domain {} deleted", domain.getName());
            attributes.addFlashAttribute("success", "LDAP domain deleted.");
        }
        return redirect("/ldap");
    }

    @PostMapping("/ldap/{id}/group-roles")
    public ModelAndView addGroupRole(@PathVariable("id") long id, @RequestParam("groupId") String groupId,
            @RequestParam("roleId") long roleId, RedirectAttributes attributes) {
        LdapDomain domain = domainRepository.findById(id);
        if (domain == null) {
            return redirect("/ldap");
        }
        LdapGroupRole groupRole = new LdapGroupRole();
        groupRole.setDomain(domain);
        groupRole.setGroupId(groupId);
        groupRole.setRole(roleRepository.findById(roleId));
        groupRoleRepository.save(groupRole);
        attributes.addFlashAttribute("success", "Group role added.");
        return redirect("/ldap/" + id);
    }

    @PostMapping("/ldap/{id}/group-roles/{groupRoleId}/delete")
    public ModelAndView deleteGroupRole(@PathVariable("id") long id, @PathVariable("groupRoleId") long groupRoleId,
            RedirectAttributes attributes) {
        LdapGroupRole groupRole = groupRoleRepository.findById(groupRoleId);
        if (groupRole != null) {
            groupRoleRepository.delete(groupRole);
            attributes.addFlashAttribute("success", "Group role removed.");
        }
        return redirect("/ldap/" + id);
    }

    private ModelAndView editView(LdapDomain domain, HttpStatus status) {
        return new ModelAndView("ldap/edit", status).addObject("domain", domain).addObject("roles", roleRepository.findAll());
    }
}
