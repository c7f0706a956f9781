/*
 * Reports whether LDAP is in use, either because activation settings enable it or because at least
 * one LDAP domain is stored.
 */
package ls.util;

import ls.service.ActivationService;
import licenseserver.repository.LdapDomainRepository;

import org.springframework.stereotype.Component;

@Component
public class LicenseStatusChecker {
    private final ActivationService activationService;
    private final LdapDomainRepository ldapDomainRepository;

    public LicenseStatusChecker(ActivationService activationService, LdapDomainRepository ldapDomainRepository) {
        this.activationService = activationService;
        this.ldapDomainRepository = ldapDomainRepository;
    }


    public boolean isLdapInUse() {
        // The || short-circuits, so the repository count is skipped when LDAP is already enabled.
        return activationService.isLdapEnabled() || ldapDomainRepository.count() > 0;
    }

}
