package ls.repository.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OrderBy;

import ls.entity.ReportingConsentState;
import ls.util.PasswordHasher;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A user of the license server web interface. Local users log in with a password, LDAP users through their
 * domain. The permissions come from the role, as Spring Security authorities {@code ROLE_<permission name>}.
 */
@Entity
public class LicenseServerUser extends BaseEntity implements UserDetails {

    private String email;

    /** BCrypt hash of the password; null for LDAP users. */
    @JsonIgnore
    private String password;

    @JsonIgnore
    private String token;

    @ManyToOne
    private Role role;

    @ManyToOne
    private LdapDomain domain;

    @ManyToOne
    private RoiCalculator roiCalculator;

    private boolean pending;

    private Long passwordLinkId;

    @Enumerated(EnumType.STRING)
    private ReportingConsentState reportingConsentState = ReportingConsentState.UNDEFINED;

    private boolean needLicenseExpirationNotifications = true;

    private boolean shouldShowGroupsToTeams = true;

    /** The teams (access groups) the user manages. */
    @ManyToMany
    @JoinTable(name = "access_group_manager",
        joinColumns = @JoinColumn(name = "user_id"),
        inverseJoinColumns = @JoinColumn(name = "group_id"))
    @OrderBy("id")
    private List<AccessGroup> teams;

    public LicenseServerUser() {
    }

    public LicenseServerUser(String email, String token) {
        this.email = email;
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getPassword() {
        return password;
    }

    /**
     * @param password the new password in plain text; only its hash is kept.
     */
    public void setPassword(String password) {
        this.password = PasswordHasher.hashPassword(password);
    }

    public boolean isValidPassword(String password) {
        return getPassword() != null && password != null
            && PasswordHasher.verifyPassword(password.toCharArray(), getPassword());
    }

    /** The API key of the user (REST API and the profile page). */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public LdapDomain getDomain() {
        return domain;
    }

    public void setDomain(LdapDomain domain) {
        this.domain = domain;
    }

    public RoiCalculator getRoiCalculator() {
        return roiCalculator;
    }

    public void setRoiCalculator(RoiCalculator roiCalculator) {
        this.roiCalculator = roiCalculator;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public Long getPasswordLinkId() {
        return passwordLinkId;
    }

    public void setPasswordLinkId(Long passwordLinkId) {
        this.passwordLinkId = passwordLinkId;
    }

    public ReportingConsentState getReportingConsentState() {
        return reportingConsentState;
    }

    public void setReportingConsentState(ReportingConsentState reportingConsentState) {
        this.reportingConsentState = reportingConsentState;
    }

    public boolean needsNotifications() {
        return needLicenseExpirationNotifications;
    }

    public void setNeedLicenseExpirationNotifications(boolean needLicenseExpirationNotifications) {
        this.needLicenseExpirationNotifications = needLicenseExpirationNotifications;
    }

    public boolean shouldShowGroupsToTeams() {
        return shouldShowGroupsToTeams;
    }

    public void setShouldShowGroupsToTeams(boolean shouldShowGroupsToTeams) {
        this.shouldShowGroupsToTeams = shouldShowGroupsToTeams;
    }

    public List<Permission> getPermissions() {
        return getRole() != null ? getRole().getPermissions() : Collections.<Permission>emptyList();
    }

    public boolean hasPermission(Permission permission) {
        return getPermissions().contains(permission);
    }

    public boolean isAdmin() {
        return getRole() != null && getRole().isAdministrator();
    }

    public boolean isTeamLead() {
        return getRole() != null && getRole().isTeamLead();
    }

    /**
     * @return ids of the teams the user manages, oldest first; deleted teams are left out.
     */
    public List<Long> getTeamIds() {
        List<Long> ids = new ArrayList<>();
        for (AccessGroup team : teams) {
            if (!team.isDeleted()) {
                ids.add(team.getId());
            }
        }
        return ids;
    }

    @Nullable
    public Long getLastTeamId() {
        List<Long> ids = getTeamIds();
        return ids.isEmpty() ? null : ids.get(ids.size() - 1);
    }

    @JsonIgnore
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        List<GrantedAuthority> authorities = new ArrayList<>();
        for (Permission permission : getPermissions()) {
            authorities.add(new SimpleGrantedAuthority("ROLE_" + permission.name()));
        }
        return authorities;
    }

    @Override
    public String getUsername() {
        return getEmail();
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return !isPending();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("id", getId())
            .append("email", email)
            .append("role", Role.toStringShort(role))
            .append("domain", domain != null ? domain.getId() : null)
            .append("pending", pending)
            .toString();
    }
}
