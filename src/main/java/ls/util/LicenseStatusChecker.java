package ls.util;

import ls.service.ActivationService;
import licenseserver.repository.LdapDomainRepository;

import org.springframework.stereotype.Component;

@Component
public class LicenseStatusChecker {
    private final ActivationService licenseService;
    private final LdapDomainRepository licenseRepository;

    public LicenseStatusChecker(ActivationService licenseService, LdapDomainRepository licenseRepository) {
        this.licenseService = licenseService;
        this.licenseRepository = licenseRepository;
    }


    public boolean hasActiveLicense() {
        return licenseService.isLdapEnabled() || licenseRepository.count() > 0;
    }

}
