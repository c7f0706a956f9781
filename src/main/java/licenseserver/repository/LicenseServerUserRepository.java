/*
 * Looks up, counts, saves and deletes license server users through Ebean, and serves as Spring
 * Security's user source by treating the login name as an email address. Users are matched by
 * email, id, token, role name or domain, and a null domain marks a user as unassigned.
 * generateToken produces a UUID string that no stored user holds yet.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.repository.model.LdapDomain;
import ls.repository.model.LicenseServerUser;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Repository;

@Repository
public class LicenseServerUserRepository implements UserDetailsService {

    private final EbeanServer ebeanServer;

    public LicenseServerUserRepository(EbeanServer ebeanServer) {
        this.ebeanServer = ebeanServer;
    }

    public int countAll() {
        return userQuery().findCount();
    }

    private Query<LicenseServerUser> userQuery() {
        return ebeanServer.find(LicenseServerUser.class);
    }

    public Integer countByDomain(LdapDomain domain) {
        // Filters on the domain_id column with the given domain's id.
        return userQuery().where().eq("domain_id", domain.getId()).findCount();
    }

    public List<LicenseServerUser> findByDomain(LdapDomain domain) {
        return userQuery().where().eq("domain_id", domain.getId()).findList();
    }

    /**
     * A missing user becomes UsernameNotFoundException as the interface expects; the found
     * LicenseServerUser is itself returned as the UserDetails.
     */
    @Override
    public UserDetails loadUserByUsername(String username) {
        LicenseServerUser user = findByEmail(username);
        if (user == null) {
            throw new UsernameNotFoundException(username);
        }
        return user;
    }

    public LicenseServerUser findByEmail(String email) {

        // A null email returns null without querying.
        if (email == null) {
            return null;
        }
        // Lowercases with Locale.US and compares case-insensitively, so any mix of letter cases
        // finds the same user; the role is fetched in the same query.
        return userQuery()
                .fetch("role")
                .where().ieq("email", email.toLowerCase(Locale.US))
                .findUnique();
    }

    public LicenseServerUser findById(Long id) {
        if (id == null) {
            return null;
        }
        return userQuery().where().idEq(id).findUnique();
    }

    public List<LicenseServerUser> findAdministrators() {

        // Matches the Administrator role across all users, with or without a domain.
        return userQuery().where().eq("role.name", "Administrator").findList();
    }

    public List<String> findAdminEmails() {

        List<String> emails = new ArrayList<>();
        for (LicenseServerUser admin : findAdministrators()) {
            emails.add(admin.getEmail());
        }
        return emails;
    }

    @Nullable
    public LicenseServerUser findByToken(@Nonnull String token) {

        return userQuery().where().eq("token", token).findUnique();
    }

    public int countAdministrators() {

        return countByRoleName("Administrator");
    }

    public int countByRoleName(String userRole) {

        // Counts only users with no domain, so domain users holding the role are left out, unlike
        // findAdministrators.
        return userQuery().where().eq("role.name", userRole).isNull("domain").findCount();
    }

    public List<LicenseServerUser> findAllUsers() {

        return userQuery().findList();
    }

    public List<LicenseServerUser> findByIds(List<Long> userIds) {

        return userQuery().where().in("id", userIds).findList();
    }

    public List<LicenseServerUser> findUnassignedUsers() {
        // Users without a domain, sorted by email.
        return userQuery().where().isNull("domain").orderBy("email").findList();
    }

    public void deleteUser(LicenseServerUser user) {

        ebeanServer.delete(user);
    }

    public void saveUser(LicenseServerUser user) {

        ebeanServer.save(user);
    }

    public String generateToken() {

        String token;
        // Loops until a fresh UUID matches no stored token, issuing one count query per attempt.
        while (true) {
            token = UUID.randomUUID().toString();
            // probability that token was used before is very low, but let's be sure
            if (userQuery().where().eq("token", token).findCount() <= 0) {
                break;
            }
        }
        return token;
    }
}
