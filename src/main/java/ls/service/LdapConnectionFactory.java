/*
 * Opens a new, already connected LDAP connection to a domain's host and port, using an SSL socket
 * factory when the domain is marked secure. The caller must close it.
 */
package ls.service;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

import ls.repository.model.LdapDomain;

import org.springframework.stereotype.Service;

@Service
class LdapConnectionFactory {

    LDAPConnection connect(LdapDomain domain) throws LDAPException, GeneralSecurityException {
        if (domain.isSecure()) {
            SSLUtil sslUtil = new SSLUtil();
            SSLSocketFactory sslSocketFactory = sslUtil.createSSLSocketFactory();
            return new LDAPConnection(sslSocketFactory, domain.getHostname(), domain.getPort());
        }
        return new LDAPConnection(domain.getHostname(), domain.getPort());
    }

}
