/*
 * Performs an LDAP simple bind with a DN and password on a given connection and reports success as
 * a boolean. An optional flag lets LDAP errors propagate instead of being logged and turned into
 * false. The two-argument overload always swallows them.
 */
package ls.service;

import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import ls.repository.model.LdapDomain;
import ls.entity.LdapLoginDto;

import org.springframework.stereotype.Service;

@Service
class LdapBinder {
    private LdapBinder() {}

    final boolean authenticate(LdapDomain domain, LDAPConnection con, LdapLoginDto u) throws LDAPException {
        return authenticate(domain, con, u, false);
    }

    final boolean authenticate(LdapDomain domain, LDAPConnection con, LdapLoginDto u, boolean rethrowExceptions) throws LDAPException {
        try {
            LdapAuthService.LOG.debug("Connecting to LDAP domain '{}' with user's full DN '{}'", domain.getName(), u.userFullDn);
            BindResult bindResult = con.bind(u.userFullDn, u.password);
            // The result code decides success; a code that leaves the connection usable counts as
            // authenticated.
            if (bindResult.getResultCode().isConnectionUsable()) {
                return true;
            }
            LdapAuthService.LOG.info("LDAP: Could not authenticate to LDAP domain {} with user full DN '{}'.", domain.getName(), u.userFullDn);
            return false;
        } catch (LDAPException e) {
            // With the flag false, failures such as a wrong password are logged at info level and
            // return false.
            if (rethrowExceptions) {
                throw e;
            }
            LdapAuthService.LOG.info("LDAP: Could not authenticate to LDAP domain {} with user full DN '{}' (ended in exception).", domain.getName(), u.userFullDn);
            return false;
        }
    }

}
