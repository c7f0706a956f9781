/*
 * Keeps the email-domain verification flag in step with the domain whitelist. Adding the first
 * domain switches verification on, removing the last one switches it off, and setEnabled refuses
 * to switch it on while the list is empty.
 */
package ls.service;

import javax.annotation.ParametersAreNonnullByDefault;

import licenseserver.repository.SettingsManager;
import licenseserver.repository.WhitelistedDomainRepository;
import ls.repository.model.WhitelistedDomains;
import ls.util.DateFormats;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class DomainVerificationService {
    @Autowired private WhitelistedDomainRepository domainRepository;
    @Autowired private SettingsManager configRepository;

    public void addDomain(String domain, String addedBy) {
        // The list is checked before the add, so the flag is set only when this call adds the
        // first entry.
        if (domainRepository.findAll().isEmpty()) {
            configRepository.setEmailDomainVerification(true);
        }
        domainRepository.add(domain, addedBy, DateFormats.now());
    }

    public void removeDomain(String domain) {
        domainRepository.remove(domain);
        // The list is checked after the removal, so the flag is cleared as soon as the list
        // becomes empty.
        if (domainRepository.findAll().isEmpty()) {
            configRepository.setEmailDomainVerification(false);
        }
    }

    public WhitelistedDomains getDomains() {
        return domainRepository.findAll();
    }

    public void setEnabled(boolean enabled) {
        if (enabled && domainRepository.findAll().isEmpty()) {
            throw new IllegalStateException("Cannot enable with empty domains list");
        }
        configRepository.setEmailDomainVerification(enabled);
    }

    public boolean isEnabled() {
        return configRepository.isEmailDomainVerified();
    }
}
