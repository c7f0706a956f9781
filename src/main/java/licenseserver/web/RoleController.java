/*
 * Role management pages and AJAX endpoints, all requiring the manage-roles permission. Creating a
 * role validates the form, rejects built-in and duplicate names, widens the role's permissions
 * with every ancestor permission, saves it and records an event. updateRole changes only the name
 * and description of an existing non-built-in role. updatePermissions adds a permission together
 * with its ancestors, or removes one together with its children, and refuses the Administrator
 * role. Failures either re-render the create form with status 400 or return the binding errors as
 * JSON with status 400.
 */
package licenseserver.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import licenseserver.repository.EventRepository;
import licenseserver.repository.RoleRepository;
import ls.repository.model.EventType;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.repository.model.Role;
import ls.web.form.PermissionUpdateForm;
import ls.web.form.RoleForm;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * User role management.
 */
@SecurityAnnotations.RequiresPermission(Permission.MANAGE_ROLES_V2)
@Controller
public class RoleController extends BaseWebController {
    private static final Logger log = LoggerFactory.getLogger(RoleController.class);

    @Resource
    private EventRepository eventRepository;

    @Resource
    private MessageSource messageSource;

    @Resource
    private RoleRepository roleRepository;

    @GetMapping("/permissions")
    public ModelAndView index() {
        List<Role> roles = roleRepository.findAll();
        // Sorts the repository's list in place by name, case-sensitively, so names starting with
        // an uppercase letter come before lowercase ones.
        Collections.sort(roles, RoleComparator.getInstance());

        return new ModelAndView("permissions/index")
                .addObject("roles", roles)
                .addObject("rolesWithUsers", roleRepository.findIdsInUse())
                .addObject("rootPermissions", Permission.getRootPermissions());
    }

    @GetMapping("/permissions/add")
    public ModelAndView createForm() {
        return new ModelAndView("permissions/create")
                .addObject("roleForm", new RoleForm())
                .addObject("rootPermissions", Permission.getRootPermissions());
    }

    @PostMapping("/permission/{id}/delete")
    public ModelAndView deleteRole(
            @PathVariable("id") long id,
            LicenseServerUser user, // deleter
            RedirectAttributes attributes) {
        Role role = roleRepository.findById(id);
        if (role == null) {
            attributes.addFlashAttribute("error", "Role does not exist.");
        } else if (role.isBuiltIn()) {
            attributes.addFlashAttribute("error", "Can not remove builtin role.");
        } else {
            // The event is recorded before deletion, while the role still exists.
            eventRepository.recordEvent(EventType.ROLE_REMOVAL, user, role);
            log.info("{} was deleted.", role.toString());
            roleRepository.delete(role);
            attributes.addFlashAttribute("success", "Role removed.");
        }

        return redirectToRoles();
    }

    @PostMapping("/permissions/add")
    public ModelAndView createRole(
            @Valid RoleForm form,
            BindingResult result,
            LicenseServerUser user) {
        // Built before the checks because the built-in and duplicate tests run on the model.
        Role role = form.toModel();

        // Name checks run only when bean validation passed, and both can add errors in the same
        // request.
        if (!result.hasErrors()) {
            if (role.isBuiltIn()) {
                result.rejectValue("name", "roleBuiltIn",
                        String.format("Can not create role with '%s' name.", role.getName()));
            }

            if (isDuplicateName(role)) {
                result.rejectValue("name", "duplicateRole", "Role with the same name already exists.");
            }
        }

        if (result.hasErrors()) {
            return new ModelAndView("permissions/create", HttpStatus.BAD_REQUEST)
                    .addObject("roleForm", form)
                    .addObject("rootPermissions", Permission.getRootPermissions());
        }

        // Saved permissions always include ancestors, e.g. picking only a child permission also
        // stores its parent and grandparent.
        role.setPermissions(withParentPermissions(role.getPermissions()));
        roleRepository.save(role);

        eventRepository.recordEvent(EventType.ROLE_CREATION, user, role);
        log.info("{} was created.", role.toString());

        return redirectToRoles();
    }

    @PostMapping("/permission/ajaxUpdate")
    @ResponseBody
    public JsonNode updateRole(
            @RequestParam("id") long id,
            @Valid Role role, // form really
            BindingResult result,
            HttpServletResponse response) {

        Role existingRole = roleRepository.findById(id);

        // A missing or built-in target ends the checks here, since the next block runs only when
        // there are no errors.
        if (existingRole == null) {
            result.rejectValue("id", "missing", "Role does not exist.");
        } else if (existingRole.isBuiltIn()) {
            result.rejectValue("name", "roleBuiltIn", "Can not update built in role.");
        }

        if (!result.hasErrors()) {
            // The submitted role is checked as well, so an update cannot produce a built-in role.
            if (role.isBuiltIn()) {
                result.rejectValue("name", "roleBuiltIn",
                        String.format("Role name '%s' is reserved.", role.getName()));
            }

            if (isDuplicateName(role)) {
                result.rejectValue("name", "duplicateRole", "Role with the same name already exists.");
            }
        }

        if (result.hasErrors()) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return errorsToJson(result, messageSource);
        }

        // Reaching here means no errors were recorded, which rules out a null existingRole.
        assert existingRole != null;

        // Only the name and description are copied; the stored permissions are left unchanged.
        existingRole.setName(role.getName());
        existingRole.setDescription(role.getDescription());

        roleRepository.save(existingRole);

        return jsonResponses.toJsonNode(existingRole);
    }

    private boolean isDuplicateName(Role role) {
        // A same-name role counts as a duplicate only when its id differs, so a role keeping its
        // own name passes, while a new role with a null id clashes with any existing one;
        // ObjectUtils.notEqual handles the nulls.
        Role existingRole = roleRepository.findByName(role.getName());
        if (existingRole == null) {
            return false;
        } else {
            return ObjectUtils.notEqual(role.getId(), existingRole.getId());
        }
    }

    @PostMapping("/permission/permission")
    @ResponseBody
    public JsonNode updatePermissions(
            @Valid PermissionUpdateForm form,
            BindingResult result,
            HttpServletResponse response) {
        Role role = roleRepository.findById(form.getId());

        // Lookup errors are reported only when the form itself bound cleanly.
        if (!result.hasErrors()) {
            if (role == null) {
                result.rejectValue("id", "roleMissing", "Role does not exist.");
            } else if (role.isAdministrator()) {
                result.rejectValue("id", "roleReadOnly", "Can not update Administrator role.");
            }
        }

        if (result.hasErrors()) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return errorsToJson(result, messageSource);
        }

        assert role != null;

        Permission permission = form.getPermission();
        List<Permission> permissions;
        if (form.isToAdd()) {
            // Adding rebuilds the list with the new permission and runs it through
            // withParentPermissions, so its ancestors are added as well.
            permissions = withParentPermissions(
                    ImmutableList.<Permission>builder()
                            .addAll(role.getPermissions())
                            .add(permission)
                            .build());
        } else {
            // Removing drops the permission together with its child permissions.
            permissions = withoutPermission(role.getPermissions(), permission);
        }

        role.setPermissions(permissions);
        roleRepository.save(role);
        return jsonResponses.newObjectNode();
    }

    /**
     * Returns a list in enum declaration order rather than input order, with duplicates collapsed
     * by the EnumSet.
     */
    private List<Permission> withParentPermissions(List<Permission> permissions) {
        // need to add parent permissions and their parent permissions too
        Set<Permission> permissionSet = EnumSet.noneOf(Permission.class);
        permissionSet.addAll(permissions);
        // The inner loop walks each permission's whole parent chain, so every ancestor ends up in
        // the set whether or not the iterator visits the ones added during iteration; EnumSet
        // iterators don't throw ConcurrentModificationException. E.g. with C under B under A, {C}
        // becomes {A, B, C}.
        for (Permission perm : permissionSet) {
            Permission parent;
            while ((parent = perm.getParentPermission()) != null) {
                permissionSet.add(parent);
                perm = parent;
            }
        }

        return new ArrayList<>(permissionSet);
    }

    private List<Permission> withoutPermission(List<Permission> permissions, Permission permission) {
        Set<Permission> permissionSet = EnumSet.noneOf(Permission.class);
        permissionSet.addAll(permissions);
        permissionSet.remove(permission);
        // Only what getChildPermissions returns is removed, and parents stay: removing B from {A,
        // B, C}, where C is B's child, leaves {A}.
        permissionSet.removeAll(permission.getChildPermissions());

        return new ArrayList<>(permissionSet);
    }

    private ModelAndView redirectToRoles() {
        return redirect("/permissions");
    }

}
